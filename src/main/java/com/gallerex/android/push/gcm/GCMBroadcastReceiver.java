package com.gallerex.android.push.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Routes every received intent to GCMIntentService, whatever component the broadcast first named.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {

		// only GCMIntentService wakes up

		// Explicitly specify that GcmIntentService will handle the intent.
		intent.setClass(context, GCMIntentService.class);
		// Start the service.
		GCMBaseIntentService.runIntentInService(context, intent);
		// Reports success to the ordered broadcast, with no result data or extras.
		setResult(Activity.RESULT_OK, null , null);
	}
}
