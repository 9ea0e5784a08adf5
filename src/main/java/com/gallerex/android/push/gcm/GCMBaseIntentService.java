/*
 * A base service for push intents. A receiver calls runIntentInService, which takes a shared
 * partial wake lock and then starts the service. onHandleIntent routes the intent to the subclass
 * hooks on the IntentService worker thread and releases the lock in a finally block. The lock is
 * one static object guarded by the class object, so threads don't race on creating or releasing
 * it.
 */
package com.gallerex.android.push.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.gallerex.android.utils.Logger;

/**
 * Handles the push service's intents off the main thread: REGISTRATION goes to onRegistered,
 * onUnregistered or onError, RECEIVE to onMessage. runIntentInService holds a wake lock until the
 * intent has been handled.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private static final String TAG = "GCMBaseIntentService";

	private static final Object LOCK = GCMBaseIntentService.class;
	/**
	 * Created on first use and kept for the life of the process.
	 */
	private static PowerManager.WakeLock sWakeLock;

	protected GCMBaseIntentService() {
		// IntentService uses this name for its worker thread.
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract String[] getSenderIds(Context context);

	/**
	 * Keeps the device awake and starts the service that intent names.
	 */
	static void runIntentInService(Context context, Intent intent) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCM_LIB");
			}
			// Taken before startService, so the device can't sleep between the broadcast ending
			// and the service handling the intent.
			sWakeLock.acquire();
		}
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			Context context = getApplicationContext();
			String action = intent.getAction();
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
				String registrationId = intent.getStringExtra("registration_id");
				String error = intent.getStringExtra("error");
				String unregistered = intent.getStringExtra("unregistered");
				// Order matters: a registration id wins over unregistered, which wins over error.
				// A REGISTRATION intent with none of these extras is ignored.
				if (registrationId != null) {
					onRegistered(context, registrationId);
				} else if (unregistered != null) {
					onUnregistered(context, unregistered);
				} else if (error != null) {
					onError(context, error);
				}
			} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
				onMessage(context, intent);
			} else {
				Logger.w(TAG, "Unknown intent action: " + action);
			}
		} finally {
			synchronized (LOCK) {
				// isHeld skips the release when the lock isn't held, for example when the service
				// was started without runIntentInService.
				if (sWakeLock != null && sWakeLock.isHeld()) {
					sWakeLock.release();
				}
			}
		}
	}
}
