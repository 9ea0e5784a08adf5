package com.gallerex.android.view.widgets.catalog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.utils.AnimationUtils;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.simplifiers.SimpleAnimationListener;
import com.gallerex.android.view.widgets.sliders.ContentAnimator;
import com.gallerex.android.view.widgets.sliders.behavior.OverlayViewBehavior;

/**
 * List Catalog which allows swiping items to the left and to the right. Custom callbacks can be used to modify the UI
 * and performing actions after the swipe
 */
public class SwipeableListCatalog extends ListCatalog {
    /**
     * Currently swiped child
     */
    private SwipedChild mSwipedChild = null;

    /**
     * Pool for finding swiped child in event position
     */
    private Rect mHelperRect = new Rect();

    /**
     * Velocoty tracker for swipe gesture
     */
    private VelocityTracker mVelocityTracker = null;

    /**
     * Minimal flig velocity required to perform a fling gesture
     */
    private int mMinFlingVelocity;

    /**
     * Minimal horizontal distance the movement needs before a swipe starts
     */
    private int mMinScrollingDistance;

    /**
     * Minimal fling distance
     */
    private int mMinFlingDistance;

    /**
     * Duration of bounce back animation
     */
    private static final int BOUNCE_BACK_ANIMATIOM_TIME = 300;

    /**
     * Set to true when a swipe is detected
     */
    private boolean mIsSwiping = false;

    /**
     * Listener for swipe events
     */
    private OnCatalogSwipeListener mListener = null;

    /**
     * Swipe behavior object for current swipe
     */
    private SwipeBehavior mSwipeBehavior = null;

    /**
     * Time of swipe start
     */
    private long mSwipeStartTime;

    /**
     * X coordinate of swipe start
     */
    private int mSwipeStartX;

    /**
     * Y coordinate of swipe start
     */
    private int mSwipeStartY;

    /**
     * Direction of start of the swipe
     */
    private int mInitialSwipeDirection;

    /**
     * Tooltip instance
     */
    private HoverTooltip mTooltip = null;

    /**
     * Tooltip view shown while swiping
     *
     */
    private class HoverTooltip extends ContentAnimator {

        /**
         * TextView of the content in tooltip
         */
        private TextView mText;

        /**
         * Main constructor
         * 
         * @param context
         *            to use to create the view
         * @param text
         *            of the tooltip
         * @param iconResId
         *            resource containing the icon for tooltip
         */
        public HoverTooltip(Context context, String text, int iconResId) {
            super(context);
            setViewBehavior(new OverlayViewBehavior(context, Gravity.TOP | Gravity.LEFT, true));
            setBackgroundResource(R.drawable.toast_frame_holo);
            // Setup the text view
            mText = new TextView(context);
            mText.setText(text);
            mText.setTypeface(null, Typeface.BOLD);
            mText.setTextColor(Color.WHITE);
            mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            mText.setCompoundDrawablePadding(DisplayUtils.dipToPixels(5.0f));
            mText.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
            ContentAnimator.LayoutParams textParams = new ContentAnimator.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_HORIZONTAL;
            addView(mText, textParams);
        }

        @Override
        public Animation animate(boolean show) {
            return null;
        }
    }

    /**
     * Helper class for identifying swiped child
     */
    private class SwipedChild {

        /**
         * Item position
         */
        public int position;

        /**
         * Item view
         */
        public View view;

        /**
         * Main constructor
         * 
         * @param position
         *            child position in adapter
         * @param view
         *            swiped child view
         */
        public SwipedChild(int position, View view) {
            super();
            this.view = view;
            this.position = position;
        }
    }

    /**
     * SwipeableListCatalog constructor. Initializes fling and movement limits.
     * 
     * @param context
     *            to use to create the view
     * @param attrs
     *            for styling from XML
     */
    public SwipeableListCatalog(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration config = ViewConfiguration.get(getContext());
        // The swipe threshold is double the touch slop, and the fling thresholds scale from it.
        // For example, slop 8 px gives 16 px to start a swipe and 48 px fling distance. A platform
        // minimum velocity of 50 px/s becomes 200 px/s.
        mMinScrollingDistance = config.getScaledTouchSlop() * 2;
        mMinFlingDistance = mMinScrollingDistance * 3;
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * Set the swipe listener which should provide the swipe behaviour for every row
     * 
     * @param listener
     *            to set
     */
    public void setSwipeListener(OnCatalogSwipeListener listener) {
        mListener = listener;
    }

    /**
     * Requests dismiss animation on that item (modifying adapter and removing child view with animation)
     * 
     * @param position
     *            adapter position in the view
     */
    public void requestDismiss(final int position) {
        // Only visible positions have a child view. The child index is the adapter position minus
        // the first visible position, so position 12 with first visible 10 is child 2.
        final int firstVisibleChild = mList.getFirstVisiblePosition();
        final int lastVisible = mList.getLastVisiblePosition();
        if ((position >= firstVisibleChild) && (position <= lastVisible)) {
            // Item is currently displayed
            View child = mList.getChildAt(position - firstVisibleChild);
            // The item leaves the adapter only after the collapse finishes, so the row stays in
            // place while it animates. Off-screen items are removed at once.
            AnimationUtils.collapse(child, BOUNCE_BACK_ANIMATIOM_TIME).setAnimationListener(new SimpleAnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    getAdapter().removeItemAt(position);
                }
            });
        } else {
            getAdapter().removeItemAt(position);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                return onInterceptActionDown(ev);
            }
            case MotionEvent.ACTION_MOVE: {
                return onInterceptActionMove(ev);
            }
        }
        return false;
    }

    /**
     * Performs onInterceptTouchEvent for ACTION_DOWN
     * 
     * @param ev
     *            motion event
     * @return true if the system should pass the motion event to super.onTouchEvent
     */
    private boolean onInterceptActionDown(MotionEvent ev) {
        // Returning false leaves ACTION_DOWN to the children, so taps and list scrolling still
        // work. Only the start point and time are kept.
        mSwipeStartX = (int) ev.getX();
        mSwipeStartY = (int) ev.getY();
        mSwipeStartTime = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
        return false;
    }

    /**
     * Performs onInterceptTouchEvent for ACTION_MOVE
     * 
     * @param ev
     *            motion event
     * @return true if the system should pass the motion event to super.onTouchEvent
     */
    private boolean onInterceptActionMove(MotionEvent ev) {
        // Once swiping, events already reach onTouchEvent, so nothing more is intercepted.
        if (!mIsSwiping) {
            // Find swiped child
            final SwipedChild swipedChild = getChildAtEventPosition(ev);
            if (swipedChild == null) {
                // No swiped child
                return false;
            }
            // Distance is measured from the ACTION_DOWN point, so small moves add up until they
            // pass mMinScrollingDistance.
            final float xDiff = ev.getX() - mSwipeStartX;
            final float distance = Math.abs(xDiff);
            if (distance < mMinScrollingDistance) {
                // Not enough horizontal distance yet
                return false;
            }

            // Check availability of swipping based on start position and event position
            mInitialSwipeDirection = xDiff > 0 ? SwipeBehavior.SWIPE_RIGHT : SwipeBehavior.SWIPE_LEFT;
            // mListener must be set before the first swipe reaches this point, because it is
            // dereferenced without a check. A null behavior is rejected with
            // IllegalStateException.
            mSwipeBehavior = mListener.getSwipeBehavior(this, mInitialSwipeDirection, swipedChild.position);
            if (mSwipeBehavior == null) {
                throw new IllegalStateException("getSwipeBehavior must not return null");
            }
            if (!mSwipeBehavior.canSwipe) {
                return false;
            }

            mIsSwiping = true;
            mSwipedChild = swipedChild;

            // init
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(ev);
            // Keeps the inner list from taking over the rest of this gesture, for example for
            // vertical scrolling.
            mList.requestDisallowInterceptTouchEvent(true);
            // Returning true claims the gesture, so the following events go to onTouchEvent.
            return true;
        } else {
            // Already swiping
            return false;
        }
    }

    /**
     * Creates and shows the tooltip
     * 
     * @param text
     *            at tooltip
     * @param iconResId
     *            for the tooltip
     * @param anchorView
     *            to which tooltip is anchored
     */
    private void initToolTip(String text, int iconResId, View anchorView) {
        mTooltip = new HoverTooltip(getContext(), text, iconResId);
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // Zero specs are UNSPECIFIED, so the measured height is the natural content height. The
        // tooltip's top is the anchor's screen top minus that height: with anchor 400 and height
        // 60, it is 340.
        mTooltip.measure(0, 0);
        mTooltip.show();
        mTooltip.setLocation(0, location[1] - mTooltip.getMeasuredHeight(), Gravity.TOP | Gravity.LEFT);
    }

    /**
     * Removes the tooltip from view
     */
    private void dismissTooltip() {
        if (mTooltip != null) {
            mTooltip.hide();
            mTooltip = null;
        }
    }

    /**
     * Finds swiped child which is at the swipe start position
     * 
     * @param ev
     *            touch event
     * @return swiped child or null if user tried to swipe an empty area
     */
    private SwipedChild getChildAtEventPosition(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        int childCount = mList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mList.getChildAt(i);
            child.getHitRect(mHelperRect);
            if (!mHelperRect.contains(x, y)) {
                continue;
            } else {
                // found the child
                return new SwipedChild(mList.getFirstVisiblePosition() + i, child);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (mIsSwiping && (mVelocityTracker != null)) {
                    final SwipedChild swipedChild = mSwipedChild;
                    // The row's left edge is set to the absolute drag distance by offsetting only
                    // the difference from its current left. For example, with xDiff 50 and left 30
                    // the row moves by 20. This assumes the row rests at left 0.
                    final float xDiff = ev.getX() - mSwipeStartX;
                    final int xDiffInt = (int) xDiff;
                    final int moveDelta = xDiffInt - (int) swipedChild.view.getLeft();
                    swipedChild.view.offsetLeftAndRight(moveDelta);

                    mVelocityTracker.addMovement(ev);
                    // Units of 1000 give velocity in pixels per second.
                    mVelocityTracker.computeCurrentVelocity(1000);

                    // Update transparency/fade
                    float movementFraction = getMovementFraction(swipedChild.view);
                    if (mSwipeBehavior.withAlphaFade) {
                        AnimationUtils.setAlpha(swipedChild.view, 1 - Math.abs(movementFraction));
                    }

                    if (mListener != null) {
                        mListener.onSwipe(this, swipedChild.position, swipedChild.view, movementFraction);
                    }

                    if (mSwipeBehavior.text != null) {
                        final int velocity = (int) mVelocityTracker.getXVelocity();
                        // The tooltip is created at most once per swipe, and only while the
                        // horizontal speed is below mMinFlingVelocity / 4. That is the unscaled
                        // platform minimum, so fast flings show no tooltip.
                        if ((mTooltip == null) && Math.abs(velocity)  < mMinFlingVelocity / 4) {
                            initToolTip(mSwipeBehavior.text, mSwipeBehavior.iconResId, mSwipedChild.view);
                        }
                    }

                    return true;

                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mIsSwiping) {
                    animateToOriginAndNotifyCancelled();
                    resetSwipe();
                    return true;
                }
                break;
            }
            // When not swiping, ACTION_UP falls out of the switch and returns false.
            case MotionEvent.ACTION_UP: {
                if (mIsSwiping) {
                    // The ACTION_UP event is never added to the tracker, so this velocity is the
                    // one computed on the last ACTION_MOVE.
                    final int velocity = (int) mVelocityTracker.getXVelocity();
                    // A swipe completes only on a fling faster than mMinFlingVelocity in the same
                    // direction the swipe started. A slow drag returns to the origin however far
                    // it went. A completed row animates a full catalog width off screen.
                    if ((velocity > mMinFlingVelocity) && (mInitialSwipeDirection == SwipeBehavior.SWIPE_RIGHT)) {
                        animateViewAndNotifyComplete(getWidth());
                    } else if ((velocity < -mMinFlingVelocity) && (mInitialSwipeDirection == SwipeBehavior.SWIPE_LEFT)) {
                        animateViewAndNotifyComplete(-getWidth());
                    } else {
                        animateToOriginAndNotifyCancelled();
                    }
                    // resetSwipe runs before the animation ends and nulls mSwipedChild, so the
                    // animation listeners use their own captured SwipedChild.
                    resetSwipe();
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Gets the fraction of view movement with values between -1 and 1
     * 
     * @param view
     *            for fraction
     * @return -1 or 1 if the view is moved for 100% of it's width to the left or right (or more), 0 if not moved, 0.5
     *         if moved view 50% of width to the right, etc.
     */
    private float getMovementFraction(View view) {
        // Not clamped. A drag past the full width gives values beyond ±1; for example, left 810
        // with width 540 gives 1.5.
        return ((float) view.getLeft()) / ((float) getWidth());
    }

    /**
     * Clean the swipe state
     */
    private void resetSwipe() {
        // The tracker is nulled after recycling, so onTouchEvent's null check stops a recycled
        // tracker from being used.
        dismissTooltip();
        mIsSwiping = false;
        mSwipedChild = null;
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * Animates the swiped view from its current position to the given offset
     * 
     * @param xOffset
     *            - negative to left and positive to right
     * @return the animation object for listener binding
     */
    private Animation animateViewTo(final int xOffset) {
        final View childView = mSwipedChild.view;
        final int viewLeftEdgeInCatalog = childView.getLeft();
        // The layout offset drops back to 0 while the translation starts from the old left. The
        // row shows no jump, and after the animation it sits at its layout origin.
        childView.offsetLeftAndRight(-viewLeftEdgeInCatalog);
        return AnimationUtils.translateX(childView, viewLeftEdgeInCatalog, xOffset, BOUNCE_BACK_ANIMATIOM_TIME);
    }

    /**
     * Animates the swiped view out and notifies about the completed swipe
     * 
     * @param xOffset
     *            negative to left and positive to right
     */
    private void animateViewAndNotifyComplete(int xOffset) {
        final SwipedChild swipedChild = mSwipedChild;
        final SwipeBehavior swipeBehavior = mSwipeBehavior;
        animateViewTo(xOffset).setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mListener != null) {
                    mListener.onSwipeComplete(SwipeableListCatalog.this, swipedChild.position, swipedChild.view);
                }
                // The behavior captured when this swipe completed is used, so a swipe begun
                // during the animation does not change which action runs.
                if ((swipeBehavior != null) && (swipeBehavior.swipeAction != null)) {
                    swipeBehavior.swipeAction.performAction(SwipeableListCatalog.this, swipedChild.position,
                            swipedChild.view);
                }
            }

        });
    }

    private void animateToOriginAndNotifyCancelled() {
        final SwipedChild swipedChild = mSwipedChild;
        animateViewTo(0).setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the finished animation lets the row draw at its layout position, which
                // animateViewTo reset to 0.
                swipedChild.view.clearAnimation();
                if (mListener != null && swipedChild != null) {
                    mListener.onSwipeCanceled(SwipeableListCatalog.this, swipedChild.position, swipedChild.view);
                }
            }
        });

    }

    /**
     * Represents a swipe gesture description.
     * <p>
     * Used to entirely configure swipe gesture
     * 
     */
    public static class SwipeBehavior {

        /**
         * Swipe left gesture
         */
        public static final int SWIPE_LEFT = 0;

        /**
         * Swipe right gesture
         */
        public static final int SWIPE_RIGHT = 1;

        /**
         * Indicates if the swipe gesture is enabled at all
         */
        boolean canSwipe;

        /**
         * Indicates if the alpha value for the swiped view changes while swiping
         */
        boolean withAlphaFade = false;
        
        /**
         * Text which is shown when swiping
         */
        String text = null;

        /**
         * Icon for text
         */
        int iconResId = 0;

        /**
         * Action which is performed if the swipe was successful
         */
        SwipeAction swipeAction = null;

        /**
         * Constructor
         * 
         * @param canSwipe
         *            - define weather user can swipe
         */
        private SwipeBehavior(boolean canSwipe) {
            // Instances come only from enabled() and disabled(). The with* methods change and
            // return that same object.
            this.canSwipe = canSwipe;
        }

        /**
         * Creates a default configuration for enabling swipe behavior
         * 
         * @return the new SwipeBehavior object
         */
        public static SwipeBehavior enabled() {
            return new SwipeBehavior(true);
        }

        /**
         * Creates default configuration for disabling swipe behavior
         * 
         * @return the new SwipeBehavior object
         */
        public static SwipeBehavior disabled() {
            return new SwipeBehavior(false);
        }

        /**
         * Enables fading out the swiped view while swiping
         * 
         * @return the same swipe behavior object with modified options
         */
        public SwipeBehavior withAlphaFade() {
            this.withAlphaFade = true;
            return this;
        }

        /**
         * Set the text of the tooltip shown while swiping
         * 
         * @param text
         *            - tooltip text
         * @return the same swipe behavior object with modified options
         */
        public SwipeBehavior withTooltip(String text) {
            this.text = text;
            return this;
        }

        /**
         * Set the resource for ta icon for the tooltip
         * 
         * @param resId
         *            resource ID
         * @return the same swipe behavior object with modified options
         */
        public SwipeBehavior withTooltipIcon(int resId) {
            this.iconResId = resId;
            return this;
        }

        /**
         * Set the swipe action which should be performed when swipe is successful
         * 
         * @param action
         *            - action to perform
         * @return the same swipe behavior object with modified options
         */
        public SwipeBehavior withAction(SwipeAction action) {
            this.swipeAction = action;
            return this;
        }

    }

    /**
     * A listener interface used to notify clients about various events in the swipe button and can be used to specify
     * the swipe behavior
     * 
     */
    public static interface OnCatalogSwipeListener {

        /**
         * Called when a view is swiped.
         *
         * @param parent parent view container of swiped subviews.
         * @param position position of swiped item in it's adapter.
         * @param itemView item get swiped.
         * @param fractionSwiped value indicates the fraction of the width of swiped view. negative for left, positive for right.
         */
        void onSwipe(SwipeableListCatalog parent, int position, View itemView, float fractionSwiped);

        /**
         * Get and do whatever needs to be done with the swipe result. Different clicks on views can result in different
         * swipe behavior (also different swipe results which can be different swipe buttons)
         * 
         * @param parent
         *            to swipe within
         * @param direction
         *            - swipe direction
         * @param position
         *            - clicked view
         * @return the SwipeBehavior object which configures the desired behavior. Can not be null.
         */
        SwipeBehavior getSwipeBehavior(SwipeableListCatalog parent, int direction, int position);
        
        /**
         * Called when the animation of a successful swipe was completed
         *
         * @param parent parent view container of swiped subviews.
         * @param position position of swiped child.
         * @param itemView item get swiped.
         */
        void onSwipeComplete(SwipeableListCatalog parent, int position, View itemView);

        /**
         * Called when the animation back to the origin of a cancelled swipe was completed
         *
         * @param parent parent view container of swiped subviews.
         * @param position position of swiped child.
         * @param itemView item get swiped.
         */
        void onSwipeCanceled(SwipeableListCatalog parent, int position, View itemView);

    }

    /**
     * Swipe action represents an action which can be performed at swipe.
     * 
     */
    public static interface SwipeAction {

        /**
         * Called when a swipe with this action was successful.
         *
         * @param parent parent view container of swiped subviews.
         * @param position position of swiped item in it's adapter.
         * @param itemView item get swiped.
         */
        void performAction(SwipeableListCatalog parent, int position, View itemView);
    }

}
