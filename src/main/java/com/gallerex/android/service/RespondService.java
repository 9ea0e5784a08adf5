package com.gallerex.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class RespondService extends IntentService {

	private static final String TAG = "RespondService";

	public RespondService() {
		super("RespondService");
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Null intents and actions other than respond-via-message return immediately.
		if (intent == null || !TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
			return;
		}

		
	}

}
