package com.gallerex.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;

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

		// The data is an sms:/smsto: uri with the number; the reply goes out through the SMS driver.
		MessageChannel channel;
		try {
			channel = MessageChannel.createSmsChannel(intent.getData().getSchemeSpecificPart(), true);
		} catch (IllegalArgumentException e) {
			// createSmsChannel logged the number it can't parse; the request is dropped.
			return;
		}
		MessageDescriptor message = MessageFactory.newTextMessage(intent.getStringExtra(Intent.EXTRA_TEXT), channel);
		startService(new Intent(this, InviService.class)
				.putExtra(InviService.EXTRA_COMMAND, InviService.COMMAND_SEND_MESSAGE)
				.putExtra(InviService.EXTRA_MESSAGE, message));
	}

}
