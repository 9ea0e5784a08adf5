/*
 * A plain View with only the code constructor, used to fill space; it draws nothing itself.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.view.View;

/**
 * Empty view that only takes up the room its layout params give it; it draws nothing.
 */
public class ViewSpacer extends View {

	public ViewSpacer(Context context) {
		super(context);
	}
}
