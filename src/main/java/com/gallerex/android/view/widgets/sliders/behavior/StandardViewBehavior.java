/*
 * Shows and hides a view in place by switching its visibility. GONE frees its layout space while
 * hidden. The class holds no state, so one instance is shared through getInstance. Positioning is
 * not supported and throws.
 */
package com.gallerex.android.view.widgets.sliders.behavior;

import android.view.View;

public class StandardViewBehavior implements IViewBehavior {

	private static final StandardViewBehavior sInstance = new StandardViewBehavior(); 	
	
	public static StandardViewBehavior getInstance() {
		return sInstance;
	}
	
	@Override
	public void show(View view) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide(View view) {
		view.setVisibility(View.GONE);
	}

	@Override
	public void setLocation(View view, int x, int y, int gravity) {
		throw new UnsupportedOperationException("Not implemented");
	}

}
