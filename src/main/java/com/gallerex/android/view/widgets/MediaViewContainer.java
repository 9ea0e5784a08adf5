package com.gallerex.android.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.chat.MediaViewFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Defines the basic structure of the FULL-SCREEN MODE for video and image
 * viewing. Media is laid out inside this container.
 */
public class MediaViewContainer extends LinearLayout {
	private static final String TAG = MediaViewContainer.class.getSimpleName();

	/**
	 * Once true, horizontal drags are no longer tested until ACTION_UP or setScrolling resets it.
	 */
	private boolean mIsScrolling;
	private Context mContext;
	private MediaController mMediaController;
	private int mTouchSlop;
	private int mStartDragX;
	private int mStartDragY;
	/**
	 * Counts pending long-press timers. Only the timer of the latest press sees zero.
	 */
	private int mIsDownCounter;
	private Timer mTimer;
	private boolean misUp;

	public MediaViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsScrolling = false;
		mContext = context;
		mTimer = new Timer();
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public MediaViewContainer(Context context) {
		super(context);
		mIsScrolling = false;
		mContext = context;
		mTimer = new Timer();
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/** Sets whether the container is in the SCROLLING state. */
	public void setScrolling(boolean scrolling) {
		mIsScrolling = scrolling;
	}

	private MediaController getMediaController() {
		if (mMediaController == null) {
			// Requires the context to be a MainNavigationActivity. The result is cached after the
			// first call.
			mMediaController = ((MainNavigationActivity) mContext).getChatMediaController();
		}

		return mMediaController;
	}

	/** Gets the viewer for the current MediaItem. */
	private IMediaView getCurrentItem() {
		return getMediaController().getCurrentItem();
	}

	/** Implemented by parents and determines when to intercept touches. */
	/**
     * Start touch event tracking:
     * Long press when the finger is not moved
     * Scrolling when finger is moved too much*/
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		boolean shouldIntercept = false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (getCurrentItem() != null
					&& (getCurrentItem().getType() == MediaViewFactory.MediaViewType.TYPE_YOUTUBE || getCurrentItem().getType() == MediaViewFactory.MediaViewType.TYPE_YOUTUBE_PLAYER)) {
				/*
				 * Set the timer to perform the long press action unless
				 * any of the following conditions satisfy:
				 * 1. ACTION_UP event took place. Finger has been raised. 
				 * 2. Finger has moved too much i.e. delta x or delta y is larger than half the touch slop
				 * value set for the device.
				 */
				incrementIsDown();
				resetRaiseUpFlag();
				// Each press decrements the counter once after 750 ms. With presses at 0 and 500
				// ms, the first timer sees 1 and skips, while the second sees 0 and may fire.
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						decrementIsDown();

						// We are successfully long pressing only if no one else has over-ridden
						// the action above.
						if (mIsDownCounter == 0 && !misUp && getParent() != null) {
							// The timer runs on its own thread; the long click runs on the UI thread.
							post(new Runnable() {
								@Override
								public void run() {
									performLongClick();
								}
							});
						}
					}
				}, 750L);
			}
			
			// Raw screen coordinates, so the deltas do not depend on where this view sits.
			mStartDragX = (int) ev.getRawX();
			mStartDragY = (int) ev.getRawY();
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			int mDeltaX = Math.abs((int) ev.getRawX() - mStartDragX);
			int mDeltaY = Math.abs((int) ev.getRawY() - mStartDragY);

			/*
			 * Cancel the pending long press once the finger has moved
			 */
			if ((getCurrentItem() != null)
					&& (getCurrentItem().getType() == MediaViewFactory.MediaViewType.TYPE_YOUTUBE || getCurrentItem().getType() == MediaViewFactory.MediaViewType.TYPE_YOUTUBE_PLAYER)) {
				// Half the slop cancels the long press, which is stricter than the full slop
				// needed to scroll.
				if ((mDeltaX > (mTouchSlop / 2)) || (mDeltaY > (mTouchSlop / 2))) {
					raiseUpFlag();
				}
			}

			// A horizontal drag only marks scrolling and is left to the children. Only a vertical
			// drag is intercepted, and only outside landscape full screen and when the item can
			// scroll vertically.
			if (!mIsScrolling) {
				// Intercept touch events if the user has attempted a horizontal
				// scroll.
				if ((mDeltaX > mTouchSlop) && (mDeltaX > mDeltaY))
					mIsScrolling = true;

				// If we don't want to handle vertical scroll, we don't scroll
				// at all. Otherwise, intercept any vertical scrolling attempts
				// to allow the view below us to scroll if we can't scroll
				// anymore.
				else if ((getCurrentItem() != null) && (mDeltaY > mTouchSlop) && (mDeltaY > mDeltaX)
						&& !getMediaController().isFullScreenInLandscape()
						&& getCurrentItem().canVerticalScroll()) {
					mIsScrolling = false;
					shouldIntercept = true;
				}
			}
			break;
			
		case MotionEvent.ACTION_UP:
			// Stops any pending long press and clears scrolling for the next gesture.
			raiseUpFlag();
			mIsScrolling = false;
			break;
		}

		return shouldIntercept;
	}

	private void decrementIsDown() {
		--mIsDownCounter;
	}

	private void incrementIsDown() {
		++mIsDownCounter;
	}
	
	/** Raise up flag. Can be used when moving finger outside of layout border */
	public void raiseUpFlag() {
		misUp = true;	
	}

	/** Reset raised up flag if needed */
	private void resetRaiseUpFlag() {
		misUp = false;		
	}
}
