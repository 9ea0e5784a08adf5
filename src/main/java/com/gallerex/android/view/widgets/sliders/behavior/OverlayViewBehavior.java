/*
 * Shows a view as its own system alert window through the WindowManager instead of inside a view
 * hierarchy. The constructor builds one LayoutParams object per instance. show adds the view with
 * that object, and setLocation changes it and reapplies it, so offsets and gravity set there carry
 * over to later show calls.
 */
package com.gallerex.android.view.widgets.sliders.behavior;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * Overlay view behavior.
 * 
 * <p><b>Note!</b></p>
 * <p>Requires {@link android.Manifest.permission#SYSTEM_ALERT_WINDOW} permission</p>.
 *
 */
public class OverlayViewBehavior implements IViewBehavior {

	private WindowManager mWindowManager;
	
	protected WindowManager.LayoutParams mLayoutParams; 
	
	public OverlayViewBehavior(Context context, int gravity, boolean withAnimation) {
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);	
		// The window takes no focus and lets touches outside it pass to windows behind it. It is
		// laid out against the whole screen, appears over the lock screen and turns the screen on.
		int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		
		// Full width, height from content; the translucent format lets unpainted areas show what
		// lies beneath.
		mLayoutParams = new WindowManager.LayoutParams( 
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                flags,
                PixelFormat.TRANSLUCENT);
		
		// Zero means no window animation; otherwise the platform toast animation runs on show and
		// hide.
		mLayoutParams.windowAnimations = withAnimation ? android.R.style.Animation_Toast : 0;
		
		mLayoutParams.gravity = gravity;		
	}
	
	public OverlayViewBehavior(Context context, int gravity) {
		this(context, gravity, false);	
	}
	
	@Override
	public void show(View view) {
		mWindowManager.addView(view, mLayoutParams);
	}

	@Override
	public void hide(View view) {
		mWindowManager.removeView(view);
	}

	@Override
	public void setLocation(View view, int x, int y, int gravity) {
		mLayoutParams.x = x;
		mLayoutParams.y = y;
		mLayoutParams.gravity = gravity;
		// Expects a view already added through show.
		mWindowManager.updateViewLayout(view, mLayoutParams);
	}
	
}
