/*
 * Stand-in for Segment's old analytics client (not served by any registry): a telemetry service,
 * so each call is only written to the log under the tag "Analytics".
 */
package io.segment.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.segment.android.models.Props;

public final class Analytics {
	private static final String TAG = "Analytics";

	public static void onCreate(Context context) {
		Log.d(TAG, "onCreate " + context.getPackageName());
	}

	public static void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public static void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
	}

	public static void activityPause(Activity activity) {
		Log.d(TAG, "activityPause " + activity.getClass().getSimpleName());
	}

	public static void activityResume(Activity activity) {
		Log.d(TAG, "activityResume " + activity.getClass().getSimpleName());
	}

	public static void track(String event) {
		Log.d(TAG, "track " + event);
	}

	public static void track(String event, Props properties) {
		Log.d(TAG, "track " + event + " " + properties);
	}

	public static void screen(String screen) {
		Log.d(TAG, "screen " + screen);
	}
}
