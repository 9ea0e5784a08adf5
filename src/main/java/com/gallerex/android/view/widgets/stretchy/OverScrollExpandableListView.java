package com.gallerex.android.view.widgets.stretchy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class OverScrollExpandableListView extends ExpandableListView implements IOverscrollable {

    private boolean mIsOversrolling = false;
    /**
     * Re-armed on every ACTION_DOWN; limits non-touch overscroll reports to one per gesture.
     */
    private boolean mAllowOneNonTouchOverScrollEvent = true;

    private OnListOverScrollListener mOverScrollListener = null;

    public OverScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverScrollListener(OnListOverScrollListener listener) {
        mOverScrollListener = listener;
        // The platform overscroll effect is switched off while overScrollBy still delivers the
        // deltas to the listener.
        setOverScrollMode(OVER_SCROLL_NEVER);

        //Keep the fading edge permanently off,
        //otherwise the fading edge will be visible at the top and bottom of the list.
        setVerticalFadingEdgeEnabled(false);
    }

 
    /**
     * The listener is notified first; the super call still runs for every event.
     */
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
                // Integer division truncates toward zero: deltaY 5 reports 7, deltaY -5 reports
                // -7.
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
        if(getAdapter() != null){
            final int numChildren = getAdapter().getCount();

            // Runs only when the list shrinks; on first layout oldh is 0, so nothing happens.
            if (h > 0 && h < oldh) {
                //When the list shrinks, make it scroll so the last item is at the bottom of the screen.
                //Only do this if the end of the list is already close to the visible part.

                if ( (numChildren - getLastVisiblePosition()) <= 8 ){
                    // Posted so the selection runs after the current layout pass. Example: 50
                    // items with position 43 last visible gives 7, so it jumps to item 49.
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

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {

        if (mOverScrollListener != null) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // A new gesture allows the next bounce-back report.
                mAllowOneNonTouchOverScrollEvent = true;
            } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                // only update if we were previously overscrolling
                if (mIsOversrolling) {
                    mIsOversrolling = false;
                    mOverScrollListener.onOverScrolled(this, 0, false);
                }
            }
        }

        return super.onTouchEvent(ev);
    }

}
