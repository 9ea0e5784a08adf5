package com.gallerex.android.view.widgets.stretchy;

import android.widget.ListView;

/**
 * A report with deltaY 0 and touchGenerated false marks the end of a touch overscroll.
 */
public interface OnListOverScrollListener {

    /**
     *
     * @param view The view whose scroll state is being reported
     * @param deltaY Change in Y position
     * @param touchGenerated  true if this event is the result of a user touch
     *                        false if this is a post-touch jiggle
     */
    void onOverScrolled(ListView view, int deltaY, boolean touchGenerated);
}
