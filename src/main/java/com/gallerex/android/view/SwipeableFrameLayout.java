/*
 * Lets the user drag a supplied view group to the right by changing its left margin. On release,
 * it either slides the view off screen and reports it closed, or slides it back to zero. init must
 * run first: it gets the view from the listener and caches its margin params, which both touch
 * handlers and the animator change. onInterceptTouchEvent takes over once a rightward drag passes
 * the paging slop, onTouchEvent moves the margin and tracks reversals, and animateMovement
 * finishes the slide.
 */
package com.gallerex.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.utils.DisplayUtils;

public class SwipeableFrameLayout extends FrameLayout {

	/**
	 * Distance, in pixels, that the final rightward run must cover for a release to close the
	 * view.
	 */
	public static final int SWIPE_MIN_DISTANCE = DisplayUtils.dipToPixels(120);
	protected SwipeableListener listener;
	
	/**
	 * Raw x of the first sample of the current drag direction; the release distance is measured
	 * from here.
	 */
	protected int breakPoint;
	protected boolean directionForward;
	protected boolean isSwiping;
	/**
	 * Raw x of the previous event, so each move applies only its own delta.
	 */
	protected int originX;
	protected ViewGroup parentView=null;
	protected ViewGroup.MarginLayoutParams parentLayoutParams;
	
	public interface SwipeableListener {
		ViewGroup getViewToSwipe();
		void onViewClosed();
	}
		
	public SwipeableFrameLayout(Context context) {
		super(context);
		initView();
	}

	public SwipeableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SwipeableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView() {
		setTag(R.id.TAG_SWIPEABLE_FRAMELAYOUT);
	}
	
	/**
	 * Call this to initialize a SwipeableFrameLayout.
	 * 
	 * @param inListener The listener that supplies the view to swipe and is notified when the view has been swiped closed.
	 */
	public void init(SwipeableListener inListener) {
		listener = inListener;			
		// The returned view's layout params must be MarginLayoutParams, or the cast throws.
		parentView = listener.getViewToSwipe();
		parentLayoutParams = (ViewGroup.MarginLayoutParams)parentView.getLayoutParams();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		if (parentView != null) {
			int action = event.getAction(); 
			int currentX = (int)event.getRawX();
			int deltaX = currentX - originX;
	
			if (action == MotionEvent.ACTION_DOWN) {
				breakPoint = currentX;
				originX = currentX;
				directionForward = true;
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Determine if this event intercepts. 
				result = Math.abs(Math.max(0, parentLayoutParams.leftMargin + deltaX) - parentLayoutParams.leftMargin) >= ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext())); 
				
				// Immediately begin swiping if so
				if (result)
					isSwiping = true;
			}
		}
		return result;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		// Claims the whole gesture when no child handled the down event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isSwiping = true;
			result = true;
		} else if (isSwiping){
			result = true;
			if (parentView != null) {
				int action = event.getAction();
				int currentX = (int)event.getRawX();
				int deltaX = currentX - originX;
				
				if (action == MotionEvent.ACTION_MOVE) {					
					// A sign change in the per-event delta flips the direction and restarts the
					// distance count at this sample.
					if (directionForward && deltaX < 0) {
						directionForward = false;
						breakPoint = currentX;
					} else if (!directionForward && deltaX > 0) {
						directionForward = true;
						breakPoint = currentX;
					}
					
					originX = currentX;
					parentLayoutParams.leftMargin = Math.max(0, parentLayoutParams.leftMargin + deltaX);
					parentView.requestLayout();
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					isSwiping = false;
					// Example: a rightward run whose breakPoint is 100 and which is released at
					// 500 has travelled 400 px, and closes if that is at least SWIPE_MIN_DISTANCE;
					// any release after a leftward move snaps back.
					if (directionForward && currentX - breakPoint >= SWIPE_MIN_DISTANCE) {
						animateMovement(true);
					} else {
						animateMovement(false);
					}
				}
			}
		}	
		return result;
	}
	
	private void animateMovement(final boolean close) {
		int slideTime = InviApplication.getInstance().getResources().getInteger(R.integer.slide_anim_duration);
		// Animates from the current margin to the screen width when closing, or to 0 when snapping
		// back.
		ValueAnimator slideAnimator = ValueAnimator.ofInt(parentLayoutParams.leftMargin, close ? DisplayUtils.getDisplayMetrics().widthPixels : 0).setDuration(slideTime);
		slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				parentLayoutParams.leftMargin = (Integer) animation.getAnimatedValue();
				parentView.requestLayout();
			}
		});

		if (close) {
			slideAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					//consume event
					listener.onViewClosed();	
				}
			});
		}
        slideAnimator.start();
	}

}
