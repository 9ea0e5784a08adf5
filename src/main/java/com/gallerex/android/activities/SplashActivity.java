/*
 * Shows the splash layout, starts the phone animation and makes a tap close the screen.
 */
package com.gallerex.android.activities;

import android.os.Bundle;

import com.gallerex.android.R;

/**
 * Splash screen activity.
 *
 */
public class SplashActivity extends AbsSplashActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSplash.playPhoneZoonImOutAnimation();
		mSplash.finishOnTouch();
		// Closes after 7.5 seconds, before the phone animation's full 20-second cycle ends.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		}, 7500);
	}

	@Override
	protected int getContentResId() {
		return R.layout.splash_activity;
	}

}
