/*
 * Starts InviService whenever any broadcast arrives here, whatever its action or extras; the
 * received intent itself is not passed on to the service.
 */
package com.gallerex.android.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallerex.android.service.InviService;

public class PushAlarmReceiver extends BroadcastReceiver
{

	NotificationManager nm;
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent(context, InviService.class);
		context.startService(myIntent);
	}

}
