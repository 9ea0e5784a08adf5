/*
 * Stand-in for Crashlytics 1.x (not served by any registry): a crash-reporting service, so start
 * only writes to the log under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
	public static void start(Context context) {
		Log.d("Crashlytics", "start " + context.getPackageName());
	}
}
