/*
 * Turns horizontal drags on list rows into sliding of each row's front view, with one row open at
 * a time. SwipeTouchListener gets every event from both onInterceptTouchEvent and onTouchEvent. A
 * drag moves the front through moveFront, and a release hands off to animateFront. settle then
 * records the end in mOpenedPosition, mOpenedFront and mOpenedX, the state every other method
 * reads. The list is its own scroll listener: it passes scroll events on to the added listeners
 * and closes the open row when a finger scroll starts. A wrapping recycler listener resets rows as
 * they leave the screen.
 */
package com.gallerex.android.view.widgets.SwipeContactsListView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.gallerex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List whose rows slide sideways. What slides is the row's front view: its item_front_view or
 * thread child, else the row itself, which then only reports the move and never draws it.
 * Opened to the right a front view rests at width - offsetRight, opened to the left at
 * -width + offsetLeft (all in pixels); a release past half of that way opens the row, otherwise
 * it slides back. Leftward moves are drawn only with setAnimateSwipeLeft(true), but every move of
 * a row still in place goes to the listener's onMoveView. At most one row is open. A tap on a
 * front view goes to onClickFrontViewView and then to the list's item click; a touch on any row
 * while one is open, and a tap on the open row's front view, only close it.
 */
public class SwipeContactsListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Duration in milliseconds of every open and close animation.
     */
    private static final int ANIMATION_TIME = 250;

    /**
     * States of one gesture in SwipeTouchListener. DOWN lasts until a move passes the slop, then
     * becomes SWIPE or SCROLL. IGNORE marks a touch that only closed another row. IDLE follows an
     * up or a cancel.
     */
    private static final int STATE_IDLE = 0, STATE_DOWN = 1, STATE_SWIPE = 2, STATE_SCROLL = 3, STATE_IGNORE = 4;

    /**
     * A single instance serves every gesture, so its fields always describe the gesture in
     * progress.
     */
    protected final SwipeTouchListener touchListener = new SwipeTouchListener();

    /**
     * Filled by setOnScrollListener and addOnScrollListener and never emptied; a listener added
     * twice is called twice.
     */
    private final List<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();

    /**
     * Starts as a listener that ignores everything, so callbacks need no null check before one is
     * set.
     */
    private SwipeContactsListViewListener mListener = new BaseSwipeContactsListViewListener() {
    };

    /**
     * How much of the list's width stays uncovered on each side when a row is open. With a 1080 px
     * list and mOffsetRight 200, a row opened right rests at 880.
     */
    private float mOffsetLeft = 0;
    private float mOffsetRight = 0;
    private boolean mAnimateSwipeLeft = false;

    /**
     * The open row's position, front view and resting x. mOpenedFront and mOpenedX mean something
     * only while mOpenedPosition is valid. Only settle and the recycler listener change them.
     */
    private int mOpenedPosition = INVALID_POSITION;
    private View mOpenedFront;
    private float mOpenedX;

    public SwipeContactsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This calls super because the override below never installs a listener; it only adds to
        // mScrollListeners.
        super.setOnScrollListener(this);
        // Installs the wrapping recycler listener even when no caller sets one, so recycled rows
        // are always reset.
        setRecyclerListener(null);
    }

    /**
     * A recycled row is reused for other positions, so it goes back closed before the given
     * listener sees it.
     */
    @Override
    public void setRecyclerListener(final RecyclerListener listener) {
        super.setRecyclerListener(new RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View row) {
                View front = getFrontView(row);
                // The front goes back to 0 so the row shows closed at whatever position it is
                // reused.
                front.setTranslationX(0);
                // The open state is forgotten here without calling onClosed, so a row scrolled off
                // while open sends no close event.
                if (front == mOpenedFront) {
                    mOpenedPosition = INVALID_POSITION;
                    mOpenedFront = null;
                }
                if (listener != null) {
                    listener.onMovedToScrapHeap(row);
                }
            }
        });
    }

    public void setSwipeContactsListViewListener(SwipeContactsListViewListener listener) {
        mListener = listener;
    }

    public void setAnimateSwipeLeft(boolean animateSwipeLeft) {
        mAnimateSwipeLeft = animateSwipeLeft;
    }

    public void setOffsetLeft(float offsetLeft) {
        mOffsetLeft = offsetLeft;
    }

    public void setOffsetRight(float offsetRight) {
        mOffsetRight = offsetRight;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    /**
     * The list stays its own scroll listener, so a listener set here is added to the others.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Skips this list and null, so the list never calls itself and null never enters the loops
        // in the scroll callbacks.
        if (listener != this && listener != null) {
            addOnScrollListener(listener);
        }
    }

    public boolean isItemOpenAtPosition(int position) {
        // Checking INVALID_POSITION first makes asking about INVALID_POSITION false, even when
        // nothing is open.
        return position != INVALID_POSITION && position == mOpenedPosition;
    }

    public void closeOpenedItems() {
        if (mOpenedPosition != INVALID_POSITION) {
            // Animates from the resting x back to 0. The open state is cleared and onClosed sent
            // only when the animation ends, so until then isItemOpenAtPosition stays true.
            animateFront(mOpenedPosition, mOpenedFront, mOpenedX, 0);
        }
    }

    /**
     * Closes without animation and without onMoveView.
     */
    public void closeOpenedItemsNow() {
        if (mOpenedPosition != INVALID_POSITION) {
            // The translation is reset directly, and settle with 0 clears the state and sends
            // onClosed and onSwipedChatContent(true) at once.
            mOpenedFront.setTranslationX(0);
            settle(mOpenedPosition, mOpenedFront, 0);
        }
    }

    /**
     * Opens the row at position to the left, if it is on screen.
     */
    public void openAnimate(int position) {
        // getChildAt takes a child index, so the position is made relative to the first visible
        // row. For a row off screen it returns null and nothing happens.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) {
            // Another open row is closed with its own animation running alongside. The new row
            // always animates from 0 to the left limit.
            if (mOpenedPosition != position) {
                closeOpenedItems();
            }
            animateFront(position, getFrontView(row), 0, getLeftLimit());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The swipe listener sees each event first. Returning true takes the gesture from the
        // row's children; false leaves the decision to ListView.
        return touchListener.onTouch(ev, true) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the listener claims an event, ListView never sees it, so a swipe neither scrolls
        // nor clicks.
        return touchListener.onTouch(ev, false) || super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A finger scroll of the list closes any open row, with animation.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            closeOpenedItems();
        }
        for (OnScrollListener listener : mScrollListeners) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (OnScrollListener listener : mScrollListeners) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Lookup order is item_front_view, then thread, then the row itself. A row used as its own
     * front is a direct child of the list, which is how getRightLimit and moveFront tell that case
     * apart.
     */
    private View getFrontView(View row) {
        View front = row.findViewById(R.id.item_front_view);
        if (front == null) {
            front = row.findViewById(R.id.thread);
        }
        return front != null ? front : row;
    }

    private float getLeftLimit() {
        // Example: width 1080 and mOffsetLeft 120 give -960.
        return -getWidth() + mOffsetLeft;
    }

    /**
     * A row without a front view child has nothing to show on its left.
     */
    private float getRightLimit(View front) {
        // For a row that is its own front the limit is 0, so a drag can only go left.
        return front.getParent() != this ? getWidth() - mOffsetRight : 0;
    }

    private void moveFront(int position, View front, float x, boolean animated) {
        // Translation is applied only to a child front moving right, or moving left when
        // mAnimateSwipeLeft is set; otherwise it is held at 0. The listener still gets the full x
        // in every case.
        boolean drawn = front.getParent() != this && (x > 0 || mAnimateSwipeLeft);
        front.setTranslationX(drawn ? x : 0);
        mListener.onMoveView(position, x, front, animated);
    }

    private void animateFront(final int position, final View front, float fromX, final float toX) {
        // The item is captured at the start so that each frame can check the row still shows it.
        final Object item = getItemAtPosition(position);
        ValueAnimator animator = ValueAnimator.ofFloat(fromX, toX).setDuration(ANIMATION_TIME);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The row is left alone once the list's data no longer holds its item there, even
                // before the list lays the change out and recycles the row.
                if (position < getCount() && getItemAtPosition(position) == item
                        && getPositionForView(front) == position) {
                    moveFront(position, front, (Float) animation.getAnimatedValue(), true);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs whether or not the frames were applied, so the open state always ends at
                // toX for this position.
                settle(position, front, toX);
            }
        });
        animator.start();
    }

    /**
     * onSwipedChatContent gets true when the row closed, false when it opened.
     */
    private void settle(int position, View front, float x) {
        // Compared before any update. Reopening the same row at a new x only updates mOpenedX, and
        // closing a row that is not open does nothing.
        boolean wasOpen = isItemOpenAtPosition(position);
        if (x != 0) {
            mOpenedPosition = position;
            mOpenedFront = front;
            mOpenedX = x;
            if (!wasOpen) {
                mListener.onOpened(position, x > 0);
                mListener.onSwipedChatContent(false);
            }
        } else if (wasOpen) {
            mOpenedPosition = INVALID_POSITION;
            mOpenedFront = null;
            // mOpenedX still holds the last open x here, so its sign gives the side the row was
            // open on.
            mListener.onClosed(position, mOpenedX > 0);
            mListener.onSwipedChatContent(true);
        }
    }

    /**
     * Follows one gesture at a time, fed by both onInterceptTouchEvent and onTouchEvent.
     * swipeEnabled is set again on each touch down; clearing it keeps the current gesture from
     * starting a swipe.
     */
    public class SwipeTouchListener {

        public boolean swipeEnabled = true;

        /**
         * Distance in pixels a finger must move before a drag counts, scaled for the screen
         * density.
         */
        private final int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        /**
         * Down time of the gesture in progress; -1 matches no real event.
         */
        private long mDownTime = -1;
        /**
         * mDownX and mDownY hold the touch-down point, mStartX the front's x at the down (mOpenedX
         * or 0), and mX its current clamped x.
         */
        private float mDownX, mDownY, mStartX, mX;
        private int mPosition = INVALID_POSITION;
        private View mFront;
        private int mState = STATE_IDLE;

        /**
         * True when the event belongs to a swipe (or to a touch that only closes a row) and the
         * list must not handle it.
         */
        boolean onTouch(MotionEvent ev, boolean fromIntercept) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The same touch down reaches onInterceptTouchEvent first and then, when no
                    // row child takes it, onTouchEvent.
                    if (ev.getDownTime() == mDownTime) {
                        // The second delivery of the same down repeats the answer the first one
                        // gave and resets nothing.
                        return mState == STATE_IGNORE;
                    }
                    mDownTime = ev.getDownTime();
                    swipeEnabled = true;
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    // pointToPosition gives INVALID_POSITION (-1) when no row is hit. That value
                    // falls below the header count, so the gesture becomes a scroll.
                    mPosition = pointToPosition((int) mDownX, (int) mDownY);
                    // A touch anywhere but the open row only closes it. IGNORE then makes every
                    // later event of the gesture return true, so the list neither clicks nor
                    // scrolls.
                    if (mOpenedPosition != INVALID_POSITION && mOpenedPosition != mPosition) {
                        closeOpenedItems();
                        mState = STATE_IGNORE;
                        return true;
                    }
                    // Headers and footers never swipe. Example: 1 header, 10 items and 1 footer
                    // give a count of 12, so positions 1 to 10 can swipe.
                    if (mPosition < getHeaderViewsCount() || mPosition >= getCount() - getFooterViewsCount()) {
                        mState = STATE_SCROLL;
                        return false;
                    }
                    mState = STATE_DOWN;
                    mFront = getFrontView(getChildAt(mPosition - getFirstVisiblePosition()));
                    // A drag on the open row starts from its resting x, so dragging back by dx
                    // moves it toward 0.
                    mStartX = mX = isItemOpenAtPosition(mPosition) ? mOpenedX : 0;
                    mListener.onTouchFrontViewView(mPosition, mFront);
                    return false;

                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - mDownX;
                    if (mState == STATE_DOWN) {
                        // Vertical motion is checked first, so a diagonal move past the slop on
                        // both axes becomes a scroll.
                        if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                            mState = STATE_SCROLL;
                        } else if (swipeEnabled && Math.abs(dx) > mTouchSlop) {
                            mState = STATE_SWIPE;
                            // Keeps ancestors from taking the horizontal drag for the rest of the
                            // gesture.
                            getParent().requestDisallowInterceptTouchEvent(true);
                            // The list drops its press and long press.
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            // Calling super.onTouchEvent skips this class's override, so the
                            // cancel does not re-enter the swipe listener.
                            SwipeContactsListView.super.onTouchEvent(cancel);
                            cancel.recycle();
                            if (isItemOpenAtPosition(mPosition)) {
                                mListener.onStartClose(mPosition, mOpenedX > 0);
                            } else {
                                mListener.onStartOpen(mPosition, 0, dx > 0);
                            }
                        }
                    }
                    if (mState == STATE_SWIPE) {
                        // Clamped between the two limits. With limits -960 and 880, mStartX 0 and
                        // dx 1000, mX is 880.
                        mX = Math.max(getLeftLimit(), Math.min(getRightLimit(mFront), mStartX + dx));
                        moveFront(mPosition, mFront, mX, false);
                    }
                    return mState == STATE_SWIPE || mState == STATE_IGNORE;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    int state = mState;
                    mState = STATE_IDLE;
                    if (state == STATE_SWIPE) {
                        // A cancelled swipe goes back to where it started.
                        float toX = mStartX;
                        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                            // The side is taken from the current x; a release at x 0 always slides
                            // back to 0.
                            float limit = mX < 0 ? getLeftLimit() : getRightLimit(mFront);
                            // Opens when at least half way. With limit -960, a release at -480
                            // opens (960 >= 960) and one at -479 goes back to 0 (958 < 960).
                            toX = mX != 0 && Math.abs(mX) * 2 >= Math.abs(limit) ? limit : 0;
                        }
                        // Returning true keeps the up from becoming a click on the row.
                        animateFront(mPosition, mFront, mX, toX);
                        return true;
                    }
                    // A tap that a row child took (a button) is that child's alone.
                    if (state == STATE_DOWN && !fromIntercept && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // A tap on the open row closes it and is consumed, so no item click
                        // happens.
                        if (isItemOpenAtPosition(mPosition)) {
                            closeOpenedItems();
                            return true;
                        }
                        // Reported before super.onTouchEvent handles the up and performs the
                        // list's item click.
                        mListener.onClickFrontViewView(mPosition, mFront);
                    }
                    // IGNORE swallows the up. Every other state passes it on, including a scroll,
                    // which ListView then finishes.
                    return state == STATE_IGNORE;

                default:
                    // Other actions, such as a second finger, follow the same rule as a move.
                    return mState == STATE_SWIPE || mState == STATE_IGNORE;
            }
        }
    }
}
