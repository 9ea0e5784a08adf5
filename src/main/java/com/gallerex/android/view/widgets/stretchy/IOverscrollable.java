/*
 * Marks a list that reports overscroll movement to a listener.
 */
package com.gallerex.android.view.widgets.stretchy;

public interface IOverscrollable {

	public void setOverScrollListener(OnListOverScrollListener listener);
}
