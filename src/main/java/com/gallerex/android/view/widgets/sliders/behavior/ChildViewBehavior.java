/*
 * Shows and hides a view by adding it to or removing it from the parent ViewGroup given at
 * construction; setLocation is not supported and throws.
 */
package com.gallerex.android.view.widgets.sliders.behavior;

import android.view.View;
import android.view.ViewGroup;

public class ChildViewBehavior implements IViewBehavior {

	private ViewGroup mParent;
	
	public ChildViewBehavior(ViewGroup parent) {
		// A null parent is rejected here, so show and hide need no null check.
		if (parent == null) {
			throw new IllegalArgumentException("null parent");
		}
		
		mParent = parent;
	}
	
	@Override
	public void show(View view) {
		mParent.addView(view);
	}

	@Override
	public void hide(View view) {
		mParent.removeView(view);
	}

	@Override
	public void setLocation(View view, int x, int y, int gravity) {
		throw new UnsupportedOperationException("Not implemented");
	}

}
