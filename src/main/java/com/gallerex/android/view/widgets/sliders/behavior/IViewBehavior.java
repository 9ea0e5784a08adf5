/*
 * Declares how a view is shown, hidden and placed on screen.
 */
package com.gallerex.android.view.widgets.sliders.behavior;

import android.view.View;

public interface IViewBehavior {
	void show(View view);
	void hide(View view);
	void setLocation(View view, int x, int y, int gravity);
}
