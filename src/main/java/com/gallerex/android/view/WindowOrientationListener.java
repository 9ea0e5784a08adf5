/*
 * Wraps an OrientationEventListener whose callback snaps each angle to the nearest quarter turn,
 * drops angles near the halfway points, maps the quarter to a screen rotation and calls the
 * abstract hook only when that rotation changes. enable and disable forward to the sensor
 * listener, and disable also forgets the last proposal.
 */
package com.gallerex.android.view;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Proposes a screen rotation (a Surface.ROTATION_* value) from the orientation sensor while
 * enabled. A new proposal is reported only when it differs from the last one, and readings within
 * 15 degrees of the halfway point between two rotations are ignored, so the proposal does not
 * flicker there.
 */
public abstract class WindowOrientationListener {

	private static final int DEAD_ZONE = 15;

	private final OrientationEventListener mSensorListener;

	/**
	 * -1 matches no rotation, so the first reading that is kept is always reported.
	 */
	private int mProposedRotation = -1;

	public WindowOrientationListener(Context context) {
		mSensorListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}
				// Example: 100 degrees gives (145 / 90) % 4 = 1 with distance 10, so it is kept;
				// 130 gives quarter 1 with distance 40 > 30, so it is dropped; 350 gives (395 /
				// 90) % 4 = 0 with min(350, 10) = 10, so it is kept as ROTATION_0.
				int quarter = ((orientation + 45) / 90) % 4;
				int distance = Math.abs(orientation - quarter * 90);
				// The min covers readings near 360, which are measured against quarter 0 across
				// the wrap.
				if (Math.min(distance, 360 - distance) > 45 - DEAD_ZONE) {
					return;
				}
				// The device turned clockwise by quarter * 90 degrees; the screen turns back by
				// as much, so 90 (left side up) proposes ROTATION_270.
				int rotation = (4 - quarter) % 4;
				if (rotation != mProposedRotation) {
					mProposedRotation = rotation;
					onProposedRotationChanged(rotation);
				}
			}
		};
	}

	public void enable() {
		mSensorListener.enable();
	}

	/**
	 * The next enable reports the rotation again, even if it is unchanged.
	 */
	public void disable() {
		mSensorListener.disable();
		// Reset so the hook fires again for the first reading after enable.
		mProposedRotation = -1;
	}

	public abstract void onProposedRotationChanged(int rotation);
}
