package com.gallerex.android.view.widgets.stretchy;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.gallerex.android.friends.IndexScroller;
import com.gallerex.android.view.widgets.SwipeContactsListView.SwipeContactsListView;

/**
 * List with a header frame, an IndexScroller and overscroll reporting that behaves as in
 * OverScrollExpandableListView.
 */
public class OverScrollListView extends SwipeContactsListView implements IOverscrollable {

    private static final String TAG = "OverScrollListView";
    private FrameLayout headerInternalFrame;
    private int mHeaderHeight;
    private backToScrollListener osl = null;

    private boolean mIsOversrolling = false;
    private boolean mAllowOneNonTouchOverScrollEvent = true;

    private OnListOverScrollListener mOverScrollListener = null;

    private IndexScroller mScroller = null;
    private boolean mIsFastScrollEnabled = false;


    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs the override below, so the IndexScroller exists from construction.
        setFastScrollEnabled(true);
        setFastScrollAlwaysVisible(true);
    }

    /**
     * Must run before setHeaderHeight and onResize, which pad headerInternalFrame; each call adds
     * another non-selectable header.
     */
    public void setHeader(){
        headerInternalFrame = new FrameLayout(getContext());
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        headerInternalFrame.setPadding(0, 0, 0, 0);
        ll.addView(headerInternalFrame);
        addHeaderView(ll, null, false);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (mScroller != null) {
            mScroller.notifyDataSetChanged();
        }
    }

    public void scrollingInList(){
        if(mScroller != null){
            mScroller.show();
        }
    }

    public void setOnScrollingListener(backToScrollListener l){
        osl = l;
    }


    public void setOverScrollListener(OnListOverScrollListener listener) {
        mOverScrollListener = listener;
        // This list registers itself as its own scroll listener.
        setOnScrollListener(this);
        setOverScrollMode(OVER_SCROLL_NEVER);

        //Keep the fading edge permanently off,
        //otherwise the fading edge will be visible at the top and bottom of the list.
        setVerticalFadingEdgeEnabled(false);
    }


    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (mOverScrollListener != null) {
            if (isTouchEvent) {
                //Overscrolls during touch events are always reported
                mIsOversrolling = true;
                mOverScrollListener.onOverScrolled(this, deltaY, true);
            } else if (mAllowOneNonTouchOverScrollEvent) {
                //Overscrolls that occur after a touch sequence -- ie, bounce-back overscrolls --
                //trigger only a SINGLE event until the next DOWN event.

                mAllowOneNonTouchOverScrollEvent = false;

                //bounce-back overscrolls are reported enlarged by half
                int OVERSCROLL_BOUNCE_BACK_IMAGE_SHRINKAGE = 3 * deltaY / 2;
                // Same truncating rule: deltaY 3 reports 4, deltaY -3 reports -4.
                mOverScrollListener.onOverScrolled(this, OVERSCROLL_BOUNCE_BACK_IMAGE_SHRINKAGE, false);
                if (deltaY > 0) {
                    //scroll all the way to the bottom after a downward bounce-back
                    smoothScrollToPosition(getCount());
                }
            }
        }

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        if(mScroller != null){
            mScroller.onSizeChanged(w, h, oldw, oldh);
        }
        if(getAdapter() != null){
            final int numChildren = getAdapter().getCount();

            if (h > 0 && h < oldh) {
                //When the list shrinks, make it scroll so the last item is at the bottom of the screen.
                //Only do this if the end of the list is already close to the visible part.

                if ( (numChildren - getLastVisiblePosition()) <= 8 ){
                    post(new Runnable(){
                        @Override
                        public void run() {
                            setSelection(numChildren - 1);
                        }
                    });
                }
            }
        }
    }

    /**
     * Forwards a size to the scroller without touching the list's own selection handling.
     */
    public void sizeChanged (int w, int h, int oldw, int oldh){
        if(mScroller != null){
            mScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		 /* While the scroller is indexing, swiping is disabled so that dragging
		  the scroller doesn't open or close the menu on left and right swipes.*/

        if (mScroller != null && mScroller.isIndexing()) {
            touchListener.swipeEnabled = false;
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The scroller sees the event first; once it consumes it, overscroll tracking and the
     * scrolling callback are skipped.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {

			/* First let the scroller handle the event. If it does, return true,
			meaning we consumed this event.*/
        if(mScroller != null && mScroller.onTouchEvent(ev)){
            // Swiping is turned off only while indexing; either way the event counts as consumed.
            if (mScroller.isIndexing()) {
                touchListener.swipeEnabled = false;
                return true;
            }
            return true;
        }

        if (mOverScrollListener != null) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mAllowOneNonTouchOverScrollEvent = true;
            } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                // only update if we were previously overscrolling
                if (mIsOversrolling) {
                    mIsOversrolling = false;
                    mOverScrollListener.onOverScrolled(this, 0, false);
                }
            }
        }
        // Called for every touch the scroller did not consume, not only for moves.
        if(osl != null){
            osl.scrolling();
        }
        return super.onTouchEvent(ev);
    }

    public boolean isFastScrollEnabled() {
        return mIsFastScrollEnabled;
    }

    /**
     * Disabling hides and drops the scroller, which turns every scroller call in this class into a
     * no-op.
     */
    public void setFastScrollEnabled(boolean enabled) {
        mIsFastScrollEnabled = enabled;
        if (mIsFastScrollEnabled) {
            // Only one scroller is created; enabling again keeps the existing one.
            if (mScroller == null)
                mScroller = new IndexScroller(getContext(), this);
        } else {
            if (mScroller != null) {
                mScroller.hide();
                mScroller = null;
            }
        }
    }

    public void drawFastScroll(Canvas canvas, View v) {
        if (mScroller != null) {
            // The scroller is told which view it draws for before drawing on the given canvas.
            mScroller.setmCanvasView(v);
            mScroller.draw(canvas);
        }
    }

    @Override
    public  void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The scroller is given the same adapter the list uses.
        if (mScroller != null)
            mScroller.setAdapter(adapter);
    }

    /**
     * The length is stored so onResize can pad relative to it.
     */
    public void setHeaderHeight(int length){
        mHeaderHeight = length;
        headerInternalFrame.setPadding(0, length, 0, 0);
        int positionToScroll = 1;
        // Position 1 is the first row after a single header; it is scrolled to only with at least
        // two rows and the list already at the top.
        if(length > 0 && listIsAtTop() && getCount() > positionToScroll){
            smoothScrollToPosition(positionToScroll);
        }
    }

    public void onResize(int length){
        // Example: header height 200 and length 50 give a top padding of 150.
        int mBottomLayoutHeight = mHeaderHeight - length;
        headerInternalFrame.setPadding( 0, mBottomLayoutHeight, 0, 0);
    }

    /**
     * Checks the first visible child, not adapter position 0; an empty list counts as at top.
     */
    private boolean listIsAtTop()   {
        return getChildCount() == 0 || getChildAt(0).getTop() == 0;
    }

    @Override
    public void openAnimate(int position) {

    }

    public static interface backToScrollListener{
        public void scrolling();
    }

    public void refreshScroller(){
        if(mScroller != null){
            mScroller.notifyDataSetChanged();
        }
    }
}
