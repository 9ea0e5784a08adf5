/*
 * Converts incoming SMS broadcasts into app messages. onReceive dispatches by action and logs any
 * exception. The SMS path checks the receive setting, can abort the ordered broadcast, and joins
 * the parts of each sender's text. It then passes one MessageDescriptor per sender to
 * InviService.receive. The Google Voice action is recognized, but its handler does nothing.
 */
package com.gallerex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.service.InviService;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.telephony.SmsMmsConst;
import com.gallerex.android.utils.telephony.SmsMmsHelper;

import java.util.LinkedHashMap;

public class SmsReceiver extends BroadcastReceiver {

	private static final String GOOGLE_VOICE_SMS_RECEIVED_ACTION = "com.google.android.apps.googlevoice.SMS_RECEIVED";

	@SuppressWarnings("unused")
	private static final String TAG = "SmsReceiver";

	public SmsReceiver()
	{
		Logger.i(TAG, "<init>");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			String action = intent.getAction();

			if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
				onSmsReceivedAction(context, intent);
			}

			else if (GOOGLE_VOICE_SMS_RECEIVED_ACTION.equals(action)) {
				onGoogleVoiceReceivedAction(context, intent);
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG, e);
		}
	}

	private void onGoogleVoiceReceivedAction(Context context, Intent intent)
	{
		//not implemented in this class.
	}

	/**
	 * When receiving is disabled, it returns before any abort, so other receivers still get the
	 * SMS.
	 */
	private void onSmsReceivedAction(Context context, Intent intent)
	{
		if (!AppModel.receiveSmsMessages)
		{
			Logger.i(TAG, "Received SMS message, but currently disabled in settings so bailing out.");
			return;
		}

		// The abort comes before the messages are read, so even parts that are later skipped are
		// kept from lower-priority receivers.
		if (AppModel.preventDuplicateSmsNotifications) { Logger.d(TAG, "Prevent duplicates is on. Aborting broadcast."); abortBroadcast(); }

		SmsMessage[] messages = SmsMmsConst.Sms.Intents.getMessagesFromIntent(intent);

		// joins the parts of multipart messages per sender
		LinkedHashMap<String, String> senderToMessageMap = new LinkedHashMap<String, String>();
		// Parts are appended in arrival order per sender; "Hel" then "lo" from one number give
		// "Hello".
		for (SmsMessage message : messages)
		{
			String senderAddress = message.getDisplayOriginatingAddress();

			String messageBody = message.getDisplayMessageBody();

			// Parts with a null sender or an empty body are skipped and add nothing to the joined
			// text.
			if (null == senderAddress) {
				Logger.w(TAG, "Received an SMS with null sender address. Disregarding");
				continue;
			}

			if (messageBody.length() == 0) {
				Logger.w(TAG, "Received a message with zero length, so let's not bother the user with it...");
				continue;
			}

			String messageTotalText = senderToMessageMap.get(senderAddress);

			if (messageTotalText != null)
			{
				messageBody = messageTotalText + messageBody;
			}

			senderToMessageMap.put(senderAddress, messageBody);
		}
		// LinkedHashMap iterates senders in the order they first appeared, so messages are
		// delivered in that order.
		for (String senderAddress : senderToMessageMap.keySet())
		{
			MessageChannel phoneChannel = MessageChannel.createSmsChannel(senderAddress, false);
			MessageDescriptor messageDescriptor = MessageFactory.newTextMessage(senderAddress, senderToMessageMap.get(senderAddress), phoneChannel);
			messageDescriptor.setIncomingMessageAddress(SmsMmsHelper.createMessageAddressForPhoneNumber(senderAddress));
			InviService.receive(context, messageDescriptor);
		}
	}
}
