/*
 * Extends the sliding overlay so the user can drag its child sideways to trigger one of up to four
 * configured operations. onInterceptTouchEvent takes over the gesture once the finger passes the
 * touch slop. touchHandler then moves the child with the finger and fades in a text overlay naming
 * the operation for the current direction. On release it either slides the child off and hides,
 * treats a quick touch as a tap with a bounce, or springs back. Auto-dismiss is paused while a
 * finger is down and restarted afterwards, and touches are ignored while an enter or exit
 * animation runs.
 */
package com.gallerex.android.view.widgets.sliders;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallerex.android.utils.AnimationUtils;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.simplifiers.SimpleAnimationListener;

public class ContentSwipeSlider extends ContentSlider {
    private final static int FULL_SWIPE_DISTANCE_DIP = 130;
    private final static int BOUNCE_ANIMATION_TIME = 200;
    /**
     * Marks that no direction has been chosen yet for the current gesture; otherwise
     * mSwipeDirection holds a SwipeOp direction constant and indexes mSwipeOps.
     */
    private final static int UNDEFINED = -1;

    private TextView mSwipeOverlayView = null;
    private int mCurrentSwipedDistance;
    private long mTapTimeout;
    private int mMinScrollingDistance;
    private OnContentSwipeListener mSwipeListener = null;
    private boolean mTrackingSwipe = false;
    protected int topMargin = 0;
    private int mSwipeDirection = UNDEFINED;
    private float mFullSwipeDistance;
    private int mSwipeStartX;
    private int mSwipeStartY;
    private long mSwipeStartTime;
    private boolean mIgnoreTouchEvents = false;
    private boolean mIsHorizontalSwiping = true;
    /**
     * Indexed by SwipeOp.LEFT, RIGHT, UP and DOWN; every slot starts as NULL_OP, which has no name
     * or listener.
     */
    private SwipeOp[] mSwipeOps = new SwipeOp[] {NULL_OP, NULL_OP, NULL_OP, NULL_OP};
    private final static SwipeOp NULL_OP = new SwipeOp(-9999);

    public ContentSwipeSlider(Context context, int animationType) {
        super(context, animationType);

        // For example, with a density of 2.0 a full swipe needs 260 px of travel.
        mFullSwipeDistance = FULL_SWIPE_DISTANCE_DIP * DisplayUtils.sDensity;

        ViewConfiguration vc = ViewConfiguration.get(context);
        mMinScrollingDistance = vc.getScaledTouchSlop();
        mTapTimeout = ViewConfiguration.getTapTimeout();

        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public void setSwipeListener(OnContentSwipeListener swipeListener) {
        mSwipeListener = swipeListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The overlay is created here but added as a child only once a swipe starts, and
        // resetSwipe removes it again.
        mSwipeOverlayView = new TextView(getContext());

        mSwipeOverlayView.setTextSize(30);

        if (!isInEditMode()) {
            mSwipeOverlayView.setShadowLayer(3, 3, 3, 0xAA666666);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = DisplayUtils.dipToPixels(topMargin);

        mSwipeOverlayView.setLayoutParams(lp);
        mSwipeOverlayView.setPadding(2, 2, 2, 2);
        mSwipeOverlayView.setGravity(Gravity.CENTER);
        mSwipeOverlayView.setFocusable(false);
        mSwipeOverlayView.setTextColor(0xBBBBBB);
        mSwipeOverlayView.setFocusableInTouchMode(false);

        // Touches that reach this view itself, including those taken over by
        // onInterceptTouchEvent, are handled by touchHandler.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return touchHandler(event);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result  = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mSwipeStartX = (int)ev.getX();
                mSwipeStartY = (int)ev.getY();
                mSwipeDirection = UNDEFINED;
                mCurrentSwipedDistance = 0;
                mSwipeStartTime = System.currentTimeMillis();

                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel counts here. Once it reaches the touch slop, the gesture
                // is taken from the child and later events go to touchHandler.
                float distanceX = Math.abs(ev.getX() - mSwipeStartX);

                if (!(distanceX < mMinScrollingDistance)) {
                    mTrackingSwipe = true;
                    result = true;
                }

                break;
        }

        return result;
    }

    private boolean touchHandler(MotionEvent event) {
        boolean result = false;

        if (mIgnoreTouchEvents) {
            return result;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTrackingSwipe = true;
                mSwipeStartX = (int)event.getX();
                mSwipeStartY = (int)event.getY();
                mSwipeDirection = UNDEFINED;
                mCurrentSwipedDistance = 0;
                mSwipeStartTime = System.currentTimeMillis();

                disableAutoDismiss();

                result = true;

                break;
            case MotionEvent.ACTION_UP:
                // A tap is a touch released within the system tap timeout before any direction was
                // chosen; it only bounces the child and restarts the timer.
                boolean registerTap = System.currentTimeMillis() - mSwipeStartTime < mTapTimeout && mSwipeDirection == UNDEFINED;

                if (registerTap) {
                    resetSwipe();

                    enableAutoDismiss();

                    AnimationUtils.bounce(getChildAt(0));

                    break;
                }

                // A release beyond mFullSwipeDistance slides the child fully off toward the swipe
                // side over 200 ms. Once that slide ends, the view hides without a second
                // animation, and the operation's ID is reported to its own listener and to the
                // view-wide listener. Shorter swipes spring back to the origin.
                if (Math.abs(mCurrentSwipedDistance) > mFullSwipeDistance) {
                    AnimationUtils.translateX(getChildAt(0), mCurrentSwipedDistance, (mSwipeDirection == SwipeOp.RIGHT ? getMeasuredWidth() : -getMeasuredWidth()), BOUNCE_ANIMATION_TIME);

                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide(false);
                        }
                    }, BOUNCE_ANIMATION_TIME);

                    // Reaching this branch needs a non-zero swiped distance, which only a move
                    // that also set mSwipeDirection produces, so the index is a valid direction.
                    SwipeOp swipeOp = mSwipeOps[mSwipeDirection];
                    int swipeId = swipeOp.getId();

                    notifyListener(swipeOp.getListener(), swipeId);
                    notifyListener(mSwipeListener, swipeId);
                } else {
                    animateToOrigin();
                }

                resetSwipe();

                enableAutoDismiss();

                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwipeDirection == UNDEFINED) {
                    float distanceX = Math.abs(event.getX() - mSwipeStartX);

                    if (distanceX < mMinScrollingDistance) {
                        break;
                    }

                    // The overlay joins the view tree only when movement first passes the slop.
                    // The parent is told not to intercept, so a containing view cannot take the
                    // drag away.
                    addView(mSwipeOverlayView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

                    mIsHorizontalSwiping = true;

                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                if (mIsHorizontalSwiping) {
                    float currentX = event.getX();

                    float distanceX = currentX - mSwipeStartX;

                    mCurrentSwipedDistance = (int)distanceX;

                    int currentSwipeDirection = (distanceX > 0 ? SwipeOp.RIGHT : SwipeOp.LEFT);

                    // The overlay label changes only when the direction flips; for example,
                    // dragging right and then back past the start point switches from the RIGHT to
                    // the LEFT operation name.
                    if (currentSwipeDirection != mSwipeDirection) {
                        mSwipeDirection = currentSwipeDirection;

                        updateSwipeOverlay();
                    }

                    float absDistance = distanceX > 0 ? distanceX : -distanceX;

                    // Opacity grows linearly with distance and is capped: with a full distance of
                    // 260 px, a 130 px drag gives 127, and anything past 260 px gives 255.
                    int alpha = (int)(255 * absDistance / mFullSwipeDistance);

                    AnimationUtils.setTextViewAlpha(mSwipeOverlayView, alpha > 255 ? 255 : alpha);

                    View child = getChildAt(0);

                    AnimationUtils.setTranslateX(child, mCurrentSwipedDistance);

                    // The overlay trails the child. On a right swipe it sits just left of the
                    // child's left edge, and on a left swipe just past its right edge, so it
                    // appears in the space the child uncovers.
                    if (currentSwipeDirection == SwipeOp.RIGHT) {
                        AnimationUtils.setTranslateX(mSwipeOverlayView, mCurrentSwipedDistance - mSwipeOverlayView.getMeasuredWidth());
                    } else {
                        AnimationUtils.setTranslateX(mSwipeOverlayView, mCurrentSwipedDistance + child.getMeasuredWidth());
                    }
                } else {
                    float currentY = event.getY();

                    float distanceY = currentY - mSwipeStartY;

                    mCurrentSwipedDistance = (int)distanceY;

                    int currentSwipeDirection = (distanceY > 0 ? SwipeOp.DOWN : SwipeOp.UP);

                    if (currentSwipeDirection != mSwipeDirection) {
                        mSwipeDirection = currentSwipeDirection;

                        updateSwipeOverlay();
                    }

                    float absDistance = distanceY > 0 ? distanceY : -distanceY;

                    View child = getChildAt(0);

                    int alpha = (int)(255 * absDistance / mFullSwipeDistance);

                    AnimationUtils.setTextViewAlpha(mSwipeOverlayView, alpha > 255 ? 255 : alpha);

                    // On vertical swipes the overlay is instead centred over the child.
                    int x = (child.getMeasuredWidth() - mSwipeOverlayView.getMeasuredWidth()) / 2;
                    int y = (child.getMeasuredHeight() - mSwipeOverlayView.getMeasuredHeight()) / 2;

                    AnimationUtils.setTranslateXY(mSwipeOverlayView, x, y);
                }

                result = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture counts as no swipe: the overlay is removed and the child
                // springs back.
                resetSwipe();

                animateToOrigin();

                enableAutoDismiss();

                result = true;
                break;
        }

        return result;
    }

    private void notifyListener(OnContentSwipeListener listener, int swipeId) {
        if (listener != null) {
            listener.onContentSwiped(this, swipeId);
        }
    }

    private void resetSwipe() {
        mTrackingSwipe = false;

        // Also called when no overlay was added, such as after a tap.
        removeView(mSwipeOverlayView);
    }

    private void updateSwipeOverlay() {
        SwipeOp swipeOp = mSwipeOps[mSwipeDirection];
        mSwipeOverlayView.setText(swipeOp.getName());
    }

    /**
     * direction must be one of the SwipeOp direction constants 0 to 3. Passing null puts NULL_OP
     * back in the slot, so lookups never see null.
     */
    public void setSwipeOperation(int direction, SwipeOp swipeOp) {
        if (direction < 0 || direction > 3) {
            throw new IllegalArgumentException("Invalid direction");
        }

        mSwipeOps[direction] = swipeOp == null ? NULL_OP : swipeOp;
    }

    private void animateToOrigin() {
        AnimationUtils.translateX(getChildAt(0), mCurrentSwipedDistance, 0, BOUNCE_ANIMATION_TIME);
    }

    @Override
    public Animation animate(boolean in) {
        Animation animation = super.animate(in);

        // When the enter or exit animation starts, any swipe in progress is dropped and touches
        // are ignored until the animation's duration has passed.
        animation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIgnoreTouchEvents = false;
                    }
                }, animation.getDuration());

                if (mTrackingSwipe) {
                    resetSwipe();
                }

                mIgnoreTouchEvents = true;
            }
        });

        return animation;
    }

    public static interface OnContentSwipeListener {
        /**
         * @param swipeId  a numeric ID that was used to define the swipe operation
         */
        public abstract void onContentSwiped(ContentSwipeSlider source, int swipeId);
    }

    /**
     * Describes what a swipe in one direction does: the ID reported to listeners, the label shown
     * in the overlay, and an optional listener called before the view-wide one. The setters return
     * this so calls can be chained.
     */
    public static class SwipeOp {
        /**
         * Swipe directions
         */
        public final static int LEFT = 0;
        public final static int RIGHT = 1;
        public final static int UP = 2;
        public final static int DOWN = 3;

        private int mId;

        private String mName;

        private OnContentSwipeListener mListener = null;

        /**
         * @param id operation ID
         */
        public SwipeOp(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public SwipeOp setName(String name) {
            mName = name;

            return this;
        }

        public SwipeOp setListener(OnContentSwipeListener listener) {
            mListener = listener;

            return this;
        }

        public OnContentSwipeListener getListener() {
            return mListener;
        }

        String getName() { return mName; }
    }
}
