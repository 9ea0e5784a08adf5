package com.gallerex.android.view.widgets;

import android.content.Context;
import android.widget.Space;

/**
 * Empty view that only takes up the room its layout params give it.
 */
public class ViewSpacer extends Space {

	public ViewSpacer(Context context) {
		super(context);
	}
}
