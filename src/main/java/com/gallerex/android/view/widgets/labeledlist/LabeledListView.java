/*
 * Wraps an OverScrollListView in a FrameLayout and pins a copy of the current section header over
 * the top of the list. Each scroll callback and each adapter invalidation runs
 * updateFloatingLabel. It finds the header that owns the first visible row through the adapter,
 * which must be a ContactsAdapter, and inflates a fresh view for it inside this layout. It then
 * shifts that view up with a negative top margin as the next header reaches it. A Handler redraws
 * the list and this layout on a repeating countdown while the view is attached.
 */
package com.gallerex.android.view.widgets.labeledlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.gallerex.android.R;
import com.gallerex.android.friends.contacts.ContactsAdapter;
import com.gallerex.android.friends.contacts.LabelThumb;
import com.gallerex.android.view.widgets.SwipeContactsListView.SwipeContactsListViewListener;
import com.gallerex.android.view.widgets.stretchy.OverScrollListView;

public class LabeledListView extends FrameLayout implements AbsListView.OnScrollListener {

	/**
	 * Only the two-argument constructor creates this list; draw, dispatchDraw, onSizeChanged and
	 * onAttachedToWindow check it for null.
	 */
	private OverScrollListView mList;
	private View mFloatingLabel = null;
	/**
	 * First visible position seen on the last update, or -1 when fewer than two rows were visible;
	 * comparing it with the new value tells the scroll direction.
	 */
	private int mFirstVisibleItemIndex = -1;
	/**
	 * Adapter position of the header now pinned, or -1 when none is pinned.
	 */
	private int mCurrentLabel = -1;
	/**
	 * Measured height of the pinned header, refreshed in onMeasure and used for the push-up
	 * margin.
	 */
	private int mLabelHeight = 0;
	private int[] mFirstChildScreenLocation = new int[2];
	private int[] mListScreenLocation = new int[2];
	private boolean mDidChangeView = false;

	public OverScrollListView getmList() {
		return mList;
	}

	private Context mContext;
	private boolean mFirstTime = false;

	public LabeledListView(Context context) {
		super(context, null);
		mContext = context;
	}

	public LabeledListView(final Context context, final AttributeSet attr) {

		super(context, attr);
		mContext = context;
		// The same AttributeSet goes to the inner list, so XML attributes style both views.
		mList = new OverScrollListView(context, attr);
		mFirstVisibleItemIndex = -1;
		mList.addOnScrollListener(this);
		this.addView(mList);
		this.invalidate();
		mHandler.removeMessages(0);
		countDown(HIDING_TIME_MILLIS);
		addEmptyView();
	}

	private void addEmptyView() {
		View emptyView = View.inflate(getContext(), R.layout.view_contacts_empty, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		emptyView.setLayoutParams(params);
		emptyView.setVisibility(GONE);
		addView(emptyView);
		mList.setEmptyView(emptyView);
	}

	public void setOnScrollingListener(final OverScrollListView.backToScrollListener bsl) {
		mList.setOnScrollingListener(bsl);
	}

	public void setSwipeListViewListener(SwipeContactsListViewListener li) {
		mList.setSwipeContactsListViewListener(li);
	}

	private OverScrollListView.backToScrollListener osl = null;

	public void setAdapter(final ListAdapter adapter) {
		final ListAdapter oldAdapter = mList.getAdapter();
		if (oldAdapter != null)
			oldAdapter.unregisterDataSetObserver(mDataSetObserver);
		// The observer moves from the old adapter to the new one, so only the current adapter's
		// invalidations refresh the label; a null adapter throws here.
		adapter.registerDataSetObserver(mDataSetObserver);
		mList.setAdapter(adapter);
	}

	public ListAdapter getAdapter() {
		return mList.getAdapter();
	}

	public void scrollToTop() {

		int firstvisi = mList.getFirstVisiblePosition();
		if (firstvisi > 0) {
			mList.smoothScrollToPosition(0);
		}
	}

	public void requestLayout() {
		super.requestLayout();
	}

	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mList != null)
			mList.drawFastScroll(canvas, this);
	}

	protected void dispatchDraw(Canvas canvas) {

		super.dispatchDraw(canvas);
		if (mList != null)
			mList.drawFastScroll(canvas, this);
	}

	/**
	 * A row counts as a header when its item is a String, an Integer or a LabelThumb.LabelTypes;
	 * any other item, or null, is an ordinary row.
	 */
	private boolean isLabelPosition(int position) {
		boolean isLabel = false;
		if (mList != null) {
			Object item = mList.getItemAtPosition(position);
			// TODO: switch from typed class to interface for label?!
			if ((item instanceof String) || (item instanceof Integer) || (item instanceof LabelThumb.LabelTypes)) {
				isLabel = true;
			}
		}

		return isLabel;
	}

	// No special label positions in this list
	private boolean isSpecialLabelPosition(final int position) {
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;
	private double speed = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (totalItemCount > 0 && visibleItemCount > 0) {

			if (osl != null) {
				osl.scrolling();
			}
			updateFloatingLabel();
			// if we've moved one item in the list
			if (previousFirstVisibleItem != firstVisibleItem) {
				long currTime = System.currentTimeMillis();
				long timeToScrollOneElement = currTime - previousEventTime;

				mList.closeOpenedItems();

				// Speed is rows per second, measured between changes of the first visible row. A
				// change 10 ms after the previous one gives 100, above 80, so scrollingInList
				// runs; a 20 ms gap gives 50 and it does not.
				speed = ((double) 1 / timeToScrollOneElement) * 1000;

				previousFirstVisibleItem = firstVisibleItem;
				previousEventTime = currTime;
				if (speed > 80)
					mList.scrollingInList();
			}
		}

	}

	private void updateFloatingLabel() {
		int firstVisibleChild = mList.getFirstVisiblePosition();
		// This is last minus first, so at least two rows must be visible before a label is pinned.
		int visibleChildCount = (mList.getLastVisiblePosition() - firstVisibleChild);
		if ((visibleChildCount > 0) && (firstVisibleChild >= 0)) {
			if (isLabelPosition(firstVisibleChild) || isSpecialLabelPosition(firstVisibleChild)) {
				// top child is label itself
				int position = firstVisibleChild;
				// search for first non-label element
				while (true) {
					if (isLabelPosition(position)) {
						position++;
					} else {
						// current position is first non-labeled element
						break;
					}
				}
				setCurrentLabel(getPreviousLabel(position));
				// At position 0 the header is already in place at the top, so mFirstTime skips the
				// margin update and forces setCurrentLabel to rebuild the label on the next call.
				if (firstVisibleChild == 0)
					mFirstTime = true;
				else
					mFirstTime = false;
			} else {
				setCurrentLabel(getPreviousLabel(firstVisibleChild));
				mFirstTime = false;
			}
			boolean didChangeIndex = (mFirstVisibleItemIndex != firstVisibleChild);
			boolean scrollingBack = false;
			if (didChangeIndex) {
				scrollingBack = (mFirstVisibleItemIndex > firstVisibleChild);
				mFirstVisibleItemIndex = firstVisibleChild;
			}
			if (!mFirstTime)
				updateFloatingLabelPosition(scrollingBack);
		} else {
			mFirstVisibleItemIndex = -1;
		}
	}

	/**
	 * Asks the adapter for the header of a position. If the answer is the position itself, the row
	 * is a header and -1 is returned, so nothing is pinned.
	 */
	private int getPreviousLabel(int position) {
		ContactsAdapter cAdapter = (ContactsAdapter) mList.getAdapter();
		int getFirst = cAdapter.getItemHeader(position);
		if (getFirst == position)
			getFirst = -1;
		return getFirst;
	}

	/**
	 * Only when the second visible row is a header does the margin become nonzero. It is that
	 * row's screen top minus the list's screen top minus the label height, capped at 0. With a 60
	 * px label and the next header 40 px below the list top, the margin is -20 and the pinned
	 * label rises 20 px; at 90 px it would be 30, which is capped to 0.
	 */
	private void updateFloatingLabelPosition(boolean scrollingBack) {
		if (mFloatingLabel != null) {
			int margin = 0;
			int position = mList.getFirstVisiblePosition() + 1;
			if (isLabelPosition(position)) {
				// next label pushes the floating label up
				mList.getChildAt(1).getLocationOnScreen(mFirstChildScreenLocation);
				mList.getLocationOnScreen(mListScreenLocation);
				margin = mFirstChildScreenLocation[1] - mListScreenLocation[1] - mLabelHeight;
				if (margin > 0) {
					margin = 0;
				}

				if (floatingView != null) {
					View myView = (View) mList.getAdapter().getView(position, null, null);
					myView.measure(0, 0);
					myView.getMeasuredHeight();
				}
			}
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFloatingLabel.getLayoutParams();
			if (lp.topMargin != margin) {
				lp.topMargin = margin;
				mFloatingLabel.setLayoutParams(lp);
			}
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mList != null)
			mList.sizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mFloatingLabel != null) {
			mLabelHeight = mFloatingLabel.getMeasuredHeight();
		}
	}

	private void setCurrentLabel(int position) {
		// Rebuilds when the pinned position changes or when either flag asks for it; the old view
		// is set to GONE before it is dropped.
		if ((position != mCurrentLabel) || mDidChangeView || mFirstTime) {
			// has changed currently visible label
			mCurrentLabel = position;
			mDidChangeView = false;
			if (mFloatingLabel != null) {
				mFloatingLabel.setVisibility(GONE);
			}
			mFloatingLabel = null;
			floatingView = null;
			if (position >= 0) {
				// set new floating label
				mFloatingLabel = (View) mList.getAdapter().getView(position, null, null);
				if (mFloatingLabel != null) {
					boolean shouldAddView = floatingView == null;
					if (shouldAddView) {
						final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);

						// Whatever child sits at index 1 is removed and the label is inserted
						// there, so it draws above the list at index 0.
						if (getChildCount() > 1) {
							// remove only second child
							removeViewAt(1);
						}
						mFloatingLabel.setVisibility(View.VISIBLE);
						addView(mFloatingLabel, 1, lp);

					}
					invalidate();
				}
			}
		}
	}

	private LinearLayout floatingView;

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mList.setOnItemClickListener(listener);
	}

	public void setFastScrollingEnabled(boolean enabled) {
		mList.setFastScrollEnabled(enabled);
	}

	/**
	 * Only onInvalidated is handled, so the label refreshes on invalidation and not on onChanged.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		public void onInvalidated() {
			super.onInvalidated();
			mList.invalidate();
			updateFloatingLabel();
		}
	};

	public void notifyDataSetChanged() {
		this.invalidate();
		mList.notifyDataSetChanged();
	}

	/* BETWEEN OVERSCROLL LISTVIEW AND FASTSCROLL LISTVIEW */
	private static final int HIDING_TIME_MILLIS = 3000;
	private int counter = HIDING_TIME_MILLIS;
	/**
	 * The first message arrives HIDING_TIME_MILLIS after countDown, then one arrives each second.
	 * The counter goes 3000, 2000, 1000, 0, so the first redraw comes 6 s after the start and then
	 * every 4 s.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (counter <= 0) {
				mList.invalidate();
				invalidate();
				counter = HIDING_TIME_MILLIS;
			} else {
				counter -= 1000;
			}
			countDown(1000);

		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the countdown on attach because onDetachedFromWindow drops pending messages.
		if (mList != null)
			countDown(HIDING_TIME_MILLIS);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	/**
	 * Clearing message 0 first keeps at most one tick pending, so repeated calls restart the wait.
	 */
	private void countDown(final long time) {
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + time);
	}

	public void closeOpenedItems() {
		mList.closeOpenedItems();
	}

	public void closeOpenedItemsNow() {
		mList.closeOpenedItemsNow();
	}

	public OverScrollListView getWrappedList() {
		return mList;
	}

	/**
	 * Feeds the event straight into the list's intercept logic and ignores the result.
	 */
	public void swipingListEvent(MotionEvent event) {
		mList.onInterceptTouchEvent(event);
	}
}
