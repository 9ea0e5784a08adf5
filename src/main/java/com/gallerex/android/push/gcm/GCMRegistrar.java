/*
 * Checks for and starts registration with the push service. checkDevice fails fast when the
 * service app is missing. register sends a REGISTER intent to that app with the sender ids. The
 * result arrives later as an intent, not as a return value.
 */
package com.gallerex.android.push.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.gallerex.android.utils.Logger;

/**
 * Registers the app with the device's push service. The service answers with a REGISTRATION
 * intent, which GCMBroadcastReceiver hands to GCMIntentService.
 */
public class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";

	/**
	 * The device app that delivers pushes.
	 */
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	/**
	 * Throws UnsupportedOperationException when the device has no push service app.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + PUSH_SERVICE_PACKAGE);
		}
	}

	public static void register(Context context, String... senderIds) {
		Logger.i(TAG, "Registering app with senders " + TextUtils.join(",", senderIds));
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// setPackage delivers the intent only to the push service app, not to any other service
		// that matches the action.
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		// The pending intent tells the push service which app is registering.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// Sender ids are joined with commas; for example, "a" and "b" are sent as "a,b".
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}
}
