/*
 * Callbacks for a layout's stretch ratio and for its bounce-back, touch-driven or not.
 */
package com.gallerex.android.view.widgets.stretchy;

public interface OnStretchLayoutChangeListener {
	public void onLayoutStretched(float stretchRatio);
	public void onBounceBack(boolean isTouchRebound);
}
