/*
 * Final stage for messages sent as plain SMS. Each text, or a picture's link, is handed to
 * SmsManager with pending intents that report back to SmsMessageDriver's receiver. Bodies too long
 * for one SMS are split and sent as a single multipart message.
 */
package com.gallerex.android.chat.driver.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.gallerex.android.InviApplication;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;

import java.util.ArrayList;
import java.util.Collections;

public class SmsMessageSenderQueue extends BaseSmsMessageQueue {

	public SmsMessageSenderQueue(int poolSize, SmsMessageDriver messageDriver) {
		super(poolSize, false, messageDriver);

		setAutoRetryOnFailure(false);
	}

	/**
	 * Sends the text, or a picture's web link, through SmsManager. SmsMessageDriver's receiver
	 * gets the sent and delivered reports; their data uri keeps each message's intents apart.
	 */
	@Override
	protected boolean processItem(MessageDescriptor messageDescriptor) throws Exception {
		Context context = InviApplication.getInstance();
		// For a picture, the body sent is the image uri string rather than the message text.
		String text = messageDescriptor.getType() == MessageDescriptor.MessageType.PICTURE
				? messageDescriptor.asPictureMessage().getImageUri() : messageDescriptor.getText();
		PendingIntent sent = getReportIntent(context, SmsMessageDriver.SmsSentIntentReceiver.ACTION_SMS_SENT, "smssent", messageDescriptor);
		// With delivery reports turned off, a null intent is passed, and SmsManager then sends no
		// delivered broadcast for this message.
		PendingIntent delivered = AppModel.smsDeliveryReportsEnabled
				? getReportIntent(context, SmsMessageDriver.SmsSentIntentReceiver.ACTION_SMS_DELIVERED, "smsdelivered", messageDescriptor) : null;
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage returns a single part for a short text, which takes the sendTextMessage
		// branch. A longer text returns several parts.
		ArrayList<String> parts = smsManager.divideMessage(text);
		if (parts.size() > 1) {
			// The reports go with the last part, so the message is reported (and mirrored) once.
			ArrayList<PendingIntent> sentIntents = new ArrayList<>(Collections.nCopies(parts.size(), (PendingIntent) null));
			// A separate copy is made so that setting the last slot of one list leaves the other
			// list's slots unchanged.
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(sentIntents);
			sentIntents.set(parts.size() - 1, sent);
			deliveryIntents.set(parts.size() - 1, delivered);
			smsManager.sendMultipartTextMessage(messageDescriptor.getMessageChannel().getPhoneNumber(), null, parts, sentIntents,
					deliveryIntents);
		} else {
			smsManager.sendTextMessage(messageDescriptor.getMessageChannel().getPhoneNumber(), null, text, sent, delivered);
		}
		// True only means the message was handed to SmsManager. The real outcome arrives later
		// through the sent broadcast.
		return true;
	}

	private static PendingIntent getReportIntent(Context context, String action, String scheme, MessageDescriptor messageDescriptor) {
		// PendingIntents are matched by action and data, not by extras. With request code 0 and
		// FLAG_UPDATE_CURRENT, two messages sharing one uri would share a PendingIntent, and the
		// later extras would overwrite the earlier ones.
		Intent intent = new Intent(action, Uri.parse(scheme + "://" + messageDescriptor.getMessageUuid()));
		intent.putExtra(SmsMessageDriver.SmsSentIntentReceiver.EXTRA_MESSAGE, messageDescriptor);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
