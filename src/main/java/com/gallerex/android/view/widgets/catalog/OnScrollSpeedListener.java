/*
 * Measures list scroll speed in rows per second during a fling and reports each change through an
 * overridable hook. onScroll compares the first visible row and the time with the last sample.
 * onScrollStateChanged records the new state and resets the speed to 0 on every change.
 */
package com.gallerex.android.view.widgets.catalog;

import android.widget.AbsListView;

public class OnScrollSpeedListener implements AbsListView.OnScrollListener {

	private int mScrollState;
	private int mScrollSpeed = 0;
	private long mLastTimeStamp;
	private int mLastFirstVisibleItem;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		long currentTimeStamp = System.currentTimeMillis();
		float deltaItems = firstVisibleItem - mLastFirstVisibleItem;
		
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
				&& deltaItems != 0) {
			float deltaT = currentTimeStamp - mLastTimeStamp;
			// Example: 5 rows in 250 ms gives 1000 * 5 / 250 = 20 rows per second, and the sign is
			// dropped so both directions count.
			int speed = (int) (1000 * deltaItems / deltaT);
			if (speed < 0)
				speed = -speed;
			if (mScrollSpeed != speed) {
				mScrollSpeed = speed;
				onScrollSpeedChanged(speed);
			}
			
			// The sample point advances only during a fling with movement.
			mLastTimeStamp = currentTimeStamp;
			mLastFirstVisibleItem = firstVisibleItem;
		}
		else {
			// Outside a fling, reaching the top resets a nonzero speed.
			if (firstVisibleItem == 0 && mScrollSpeed > 0) {
				mScrollSpeed = 0;
				onScrollSpeedChanged(0);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		mScrollSpeed = 0;
		onScrollSpeedChanged(0);
	}

	protected void onScrollSpeedChanged(int scrollSpeed) {
	}

	public int getScrollSpeed() {
		return mScrollSpeed;
	}

	public int getScrollState() {
		return mScrollState;
	}
}
