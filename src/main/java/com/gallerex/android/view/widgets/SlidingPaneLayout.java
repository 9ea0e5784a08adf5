/*
 * Subclass of the support library's SlidingPaneLayout that only forwards two constructors, so
 * layouts can name this package's class and get the library's behaviour unchanged.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's sliding pane layout under the name the views of this package use.
 */
public class SlidingPaneLayout extends android.support.v4.widget.SlidingPaneLayout {

	public SlidingPaneLayout(Context context) {
		super(context);
	}

	public SlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
