package com.gallerex.android.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.gallerex.android.R;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.Logger;

public class DualPaneLayout extends ViewGroup {

	public interface IDualPaneStateListener {
		/**
		 * Called when the navigation pane begins to be shown.
		 * 
		 * @param dualPane DualPaneLayout
		 */
		public void onNavigationPanePeeking(DualPaneLayout dualPane);

		/**
		 * Called when the navigation pane begins to be hidden.
		 * 
		 * @param dualPane Dual Pane Layout
		 */
		public void onContentPanePeeking(DualPaneLayout dualPane);

		/**
		 * Called when the navigation pane is fully visible.
		 * 
		 * @param dualPane Dual Pane Layout
		 */
		public void onNavigationPaneFullyShown(DualPaneLayout dualPane);

		/**
		 * Called when the navigation pane is fully hidden.
		 * 
		 * @param dualPane Dual Pane Layout
		 */
		public void onContentPaneFullyShown(DualPaneLayout dualPane);

		/**
		 * Called as panes are being moved.
		 * 
		 * @param dualPane Dual Pane Layout
		 * @param slideOffset Percentage from 0 to 1 of the moved pane, 0 being completely shown the
		 *            content pane is visible, 1 being completely hidden (The navigation pane is
		 *            visible).
		 */
		public void onSlide(DualPaneLayout dualPane, float slideOffset);

		/**
		 * Called when the dual pane state changes.
		 * 
		 * @param dualPane DualPaneLayout
		 * @param newState State (see constants defined in {@link DualPaneLayout.State})
		 */
		public void onStateChanged(DualPaneLayout dualPane, int newState);
	}

	public static class SimpleDualPaneListener implements IDualPaneStateListener {

		@Override
		public void onContentPanePeeking(DualPaneLayout dualPane) {}

		@Override
		public void onContentPaneFullyShown(DualPaneLayout dualPane) {}

		@Override
		public void onNavigationPanePeeking(DualPaneLayout dualPane) {}

		@Override
		public void onNavigationPaneFullyShown(DualPaneLayout dualPane) {}

		@Override
		public void onSlide(DualPaneLayout dualPane, float slideOffset) {}

		@Override
		public void onStateChanged(DualPaneLayout dualPane, int newState) {}
	}

	public static class State {

		/**
		 * Nothing going on. Both panes may be peeking, but touch is never touching any of them (as
		 * opposed to when they are being dragged/settling).
		 */
		public static final int IDLE = 0;

		/**
		 * Dragging is in progress by a touch event.
		 */
		public static final int DRAGGING = 1;

		/**
		 * Settling into its final place. For example, if you ran
		 * {@link DualPaneLayout#showContent(boolean)} with animation enabled, the layout will be
		 * in this state for a while.
		 */
		public static final int SETTLING = 2;

	}

	private static final String TAG = "DualPaneLayout";

	private static final int MAX_ANIMATION_TIME = 350; // In milliseconds
	private static final float MIN_FLING_VELOCITY = 0.55F;

	private static final int NOT_SET = -1;
	private int mContentX = NOT_SET;
	private int mNavigationX;
	private View mNavigationPane;
	private View mContentPane;
	private IDualPaneStateListener mListener = null;
	private int mState = State.IDLE;
	private Drawable mShadowDrawable = null;

	// Properties
	private boolean mIsShowingContent = false;

	private long mDragStartTime;
	private int mDragStartX;

	private boolean mNavigationPeekNotified = false;

	private float mMinFlingVelocity;

	private float mInterceptedDownX;

	private float mInterceptedDownY;

	public DualPaneLayout(Context context) {
		this(context, null);
	}

	public DualPaneLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DualPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setFocusableInTouchMode(true);

		float density = getResources().getDisplayMetrics().density;
		mMinFlingVelocity = MIN_FLING_VELOCITY * density;

		mShadowDrawable = getResources().getDrawable(R.drawable.drawer_shadow);

		setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
	}

	public void setListener(IDualPaneStateListener listener) {
		mListener = listener;
	}

	/**
	 * Listeners are notified on every call, even when the state is unchanged.
	 */
	private void setState(int newState) {
		mState = newState;
		if (mListener != null) {
			mListener.onStateChanged(this, newState);
		}

	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mContentPane) {
			// The shadow sits in the strip just left of the content pane, one intrinsic width
			// wide, and is drawn before the pane.
			final int shadowPadding = mShadowDrawable.getIntrinsicWidth();
			mShadowDrawable.setBounds(child.getLeft() - shadowPadding, child.getTop(),
					child.getLeft(), child.getBottom());
			mShadowDrawable.draw(canvas);
		}

		return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * Communicated that some touch event is going to be processed by us if it is a drag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches are ignored while an animation runs, so a drag cannot fight the animator over
		// mContentX.
		if (mState == State.SETTLING) {
			return false;
		}
		int action = ev.getAction();
		switch (action) {
			// DOWN is only recorded and never intercepted, so children still receive taps.
			case MotionEvent.ACTION_DOWN:
				mNavigationPeekNotified = false;
				mInterceptedDownX = ev.getX();
				mInterceptedDownY = ev.getY();
				mDragStartTime = AnimationUtils.currentAnimationTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				int x = (int) ev.getX();
				// If it is not in the content fragment, return
				if (x < mContentX || x > mContentX + mContentPane.getWidth()) {
					break;
				}

				float dragDifferenceX = Math.abs(ev.getX() - mInterceptedDownX);
				float dragDifferenceY = Math.abs(ev.getY() - mInterceptedDownY);

				int differenceXThreshold = DisplayUtils.dipToPixels(40);
				int differenceYThreshold = DisplayUtils.dipToPixels(30);

				// A drag is claimed only when it is mostly horizontal: more than 40dp sideways and
				// under 30dp vertically.
				if (dragDifferenceX > differenceXThreshold && dragDifferenceY < differenceYThreshold) {
					mDragStartX = x;
					setState(State.DRAGGING);
					return true; // Start intercepting events we can handle
				}
				break;
		}

		return false; // Pass through to child views
	}

	/**
	 * Processes a drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;

		int action = ev.getAction();
		int x = (int) ev.getX();

		Logger.d(TAG, "action=" + action);
		switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mState == State.DRAGGING) {
					long now = AnimationUtils.currentAnimationTimeMillis();
					float dt = now - mDragStartTime;

					// A leftward fling faster than the threshold shows content and a rightward one
					// hides it. dt runs from ACTION_DOWN, not from when dragging began.
					float differenceX = (x - mDragStartX) * DisplayUtils.sDensity;
					float velocity = differenceX / dt;
					if (velocity < -mMinFlingVelocity) {
						showContent(true);
					} else if (velocity > mMinFlingVelocity) {
						hideContent(true);
					} else {
						// A slow release settles to whichever side the content's left edge is
						// nearer.
						bounceToPosition();
					}
					if (mState == State.DRAGGING) {
						setState(State.IDLE);
					}
					handled = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mState == State.DRAGGING) {
					// The position is the finger's offset from where the drag began, not an
					// addition to the pane's current position.
					int newX = x - mDragStartX;
					setContentPosition(newX);
					handled = true;
				}
				break;
		}

		return handled;
	}

	private void bounceToPosition() {
		if (mContentX < (getMeasuredWidth() / 2)) {
			showContent(true);
		} else {
			hideContent(true);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Child order matters: the first child is navigation and the second is content.
		if (getChildCount() != 2) {
			throw new IllegalStateException("DualPaneLayout must have exactly 2 children");
		}

		mNavigationPane = getChildAt(0);
		mContentPane = getChildAt(1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalArgumentException(
					"DualPaneLayout must be measured with MeasureSpec.EXACTLY");
		}

		setMeasuredDimension(widthSize, heightSize);

		// Both panes are measured to the full size of this layout.
		mNavigationPane.measure(widthMeasureSpec, heightMeasureSpec);
		mContentPane.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Before any position is set, content starts off-screen to the right, so the navigation
		// pane shows first. This matches mIsShowingContent starting false.
		if (mContentX == NOT_SET) {
			mContentX = getWidth();
		}
		mNavigationPane.layout(mNavigationX, 0, mNavigationX
				+ mNavigationPane.getMeasuredWidth(), getHeight());
		mContentPane.layout(mContentX, 0, mContentX + mContentPane.getMeasuredWidth(), getHeight());
	}

	/**
	 * Shows the main content pane, allowing to interact with it.
	 * 
	 * @param withAnimation If true, the content will be shown with an animation
	 */
	public void showContent(boolean withAnimation) {
		// Peeking is reported only when the content starts from fully hidden.
		if (mContentX == getWidth() && mListener != null) {
			mListener.onContentPanePeeking(this);
		}
		animateContentTo(0, withAnimation, true);
	}

	/**
	 * Hides the content pane, allowing to interact with the Navigation Pane.
	 * 
	 * @param withAnimation If true, the content will be hidden with an animation
	 */
	public void hideContent(boolean withAnimation) {
		if (mContentX == 0 && !mNavigationPeekNotified && mListener != null) {
			mListener.onNavigationPanePeeking(this);
		}
		animateContentTo(getWidth(), withAnimation, false);
	}

	/**
	 * Get the animation time for a given source content location and target location.
	 * 
	 * @param fromX Source X location, in pixels
	 * @param toX Target X location, in pixels
	 * @return Animation time, in milliseconds
	 */
	private long getAnimationTimeMillis(int fromX, int toX) {
		// Duration is proportional to the distance travelled. With a width of 1000, a move from
		// 1000 to 0 takes 350 ms and a move from 500 to 0 takes 175 ms.
		return (long) ((Math.abs(fromX - toX) / (float) getWidth()) * MAX_ANIMATION_TIME);
	}

	private void animateContentTo(int targetContentX, boolean shouldAnimate,
			final boolean isShowingContent) {
		// Without animation the content jumps straight to its final position and the listeners are
		// notified at once.
		if (!shouldAnimate) {
			notifyNewState(isShowingContent);
		} else {
			setState(State.SETTLING);
			ValueAnimator.create(
					mContentX,
					targetContentX,
					getAnimationTimeMillis(mContentX, targetContentX))
					.setListener(new ValueAnimator.IValueAnimatorListener() {
						@Override
						public void onAnimationValueChanged(float fractionComplete, int newValue) {
							setContentPosition(newValue);
						}

						@Override
						public void onAnimationComplete() {
							// IDLE is set before the final callbacks, so listeners see the layout
							// at rest.
							setState(State.IDLE);
							notifyNewState(isShowingContent);
						}
					})
					.start();
		}
	}

	private void notifyNewState(boolean isShowingContent) {
		// This runs for both shown and hidden, snapping the content to the exact edge. Listener
		// exceptions are logged and not rethrown.
		mIsShowingContent = isShowingContent;
		if (isShowingContent) {
			setContentPosition(0);
			if (mListener != null) {
				try {
					mListener.onContentPaneFullyShown(this);
				} catch (Exception e) {
					Logger.e(TAG, e);
				}
			}
		} else {
			setContentPosition(getWidth());
			if (mListener != null) {
				try {
					mListener.onNavigationPaneFullyShown(this);
				} catch (Exception e) {
					Logger.e(TAG, e);
				}
			}
		}
	}

	public boolean isShowingContent() {
		return mIsShowingContent;
	}

	public boolean isNavigationPaneVisible() {
		return !mIsShowingContent;
	}

	private void setContentPosition(int newX) {
		int maxX = getMeasuredWidth();
		if (newX < 0) {
			newX = 0;
		}
		// Fires once per gesture, since the flag is only reset on ACTION_DOWN. This also stops
		// hideContent from reporting the same peek again.
		if (newX > 0 && !mNavigationPeekNotified) {
			mNavigationPeekNotified = true;
			if (mListener != null) {
				mListener.onNavigationPanePeeking(this);
			}
		}
		if (newX > maxX) {
			newX = maxX;
		}
		mContentX = newX;
		// Parallax: the navigation pane moves at half the content's speed. With a width of 1000,
		// content at 400 puts navigation at -300, content at 0 puts it at -500, and content at
		// 1000 puts it at 0.
		mNavigationX = -(maxX - newX) / 2;
		if (mListener != null) {
			// The offset is 0 when content fully covers the screen and 1 when it is pushed fully
			// off to the right.
			mListener.onSlide(this, ((float) newX) / getWidth());
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Simple value animator driven by a Handler.
	 */

	public static class ValueAnimator implements Runnable {
		public interface IValueAnimatorListener {
			/**
			 * Called when the animator value changes. The value to use in this case is the new
			 * animated value.
			 * 
			 * @param fractionComplete Amount of the animation that has completed
			 * @param newValue New animated value
			 */
			public void onAnimationValueChanged(float fractionComplete, int newValue);

			/**
			 * Called after the animation completed and its values were used.
			 */
			public void onAnimationComplete();
		}

		private int mFrom;
		private int mTo;
		private long mDuration;
		private long mStartTimeMillis;
		private long mEndTimeMillis;

		private IValueAnimatorListener mListener = null;

		/**
		 * The Handler binds to the thread that creates the animator, which must have a Looper.
		 * Frames then run on that thread.
		 */
		private Handler mHandler = new Handler();

		private Interpolator mInterpolator = new DecelerateInterpolator();

		private ValueAnimator(int fromValue, int toValue, long duration) {
			mFrom = fromValue;
			mTo = toValue;
			mDuration = duration;
		}

		public static ValueAnimator create(int fromValue, int toValue, long duration) {
			return new ValueAnimator(fromValue, toValue, duration);
		}

		public ValueAnimator setListener(IValueAnimatorListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * A listener is required because the animator has no other output.
		 */
		public void start() {
			if (mListener == null) {
				throw new IllegalStateException("Cannot animate value without a listener");
			}
			mStartTimeMillis = AnimationUtils.currentAnimationTimeMillis();
			mEndTimeMillis = mStartTimeMillis + mDuration;
			mHandler.post(this);
		}

		@Override
		public void run() {
			long now = AnimationUtils.currentAnimationTimeMillis();
			// The last frame always delivers exactly mTo, so rounding never leaves the value
			// short.
			if (now >= mEndTimeMillis) {
				mListener.onAnimationValueChanged(mFrom < mTo ? 0 : 1, mTo);
				mListener.onAnimationComplete();
			} else {
				float dt = now - mStartTimeMillis;
				// For example, with a duration of 350 and dt of 175, the fraction is 0.5. The
				// decelerate curve (1-(1-t)^2) turns that into 0.75, so a run from 1000 to 0
				// yields 250.
				float fractionCompleted = dt / mDuration;
				int newValue =
						(int) (mFrom + (mTo - mFrom) * mInterpolator.getInterpolation(fractionCompleted));
				mListener.onAnimationValueChanged(fractionCompleted, newValue);
				// The animator reposts itself for each frame until the end time passes.
				mHandler.post(this);
			}
		}
	}
}
