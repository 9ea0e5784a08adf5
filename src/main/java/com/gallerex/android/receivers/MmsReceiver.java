/*
 * Turns an incoming WAP-push MMS notification into an app message with an attachment waiting to be
 * downloaded. onReceive checks the receive setting, the action and the MIME type, and can abort
 * the ordered broadcast. It then parses the PDU bytes; for a notification indication it builds a
 * MessageDescriptor and passes it to InviService.receive. Other PDU types end without effect.
 */
package com.gallerex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.gallerex.android.chat.driver.sms.mms.EncodedStringValue;
import com.gallerex.android.chat.driver.sms.mms.GenericPdu;
import com.gallerex.android.chat.driver.sms.mms.MmsConfig;
import com.gallerex.android.chat.driver.sms.mms.NotificationInd;
import com.gallerex.android.chat.driver.sms.mms.PduParser;
import com.gallerex.android.chat.driver.sms.mms.PduPersister;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.service.InviService;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.telephony.SmsMmsHelper;

public class MmsReceiver extends BroadcastReceiver
{
	private static final String TAG = "MmsReceiver";

	@SuppressWarnings("unused")
    @Override
    public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// When MMS receiving is off, it returns before any abort, so other receivers still get the
		// broadcast.
		if (!AppModel.receiveMmsMessages) { return; }

		if (!"android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) { return; }

		String type = intent.getType();

		if (!"application/vnd.wap.mms-message".equals(type)) { return; }

		// The abort happens before parsing, so even a push that fails to parse is kept from
		// lower-priority receivers.
		if (AppModel.preventDuplicateMmsNotifications)
		{
			abortBroadcast();
		}

		// The "data" extra holds the raw PDU bytes given to the parser.
		byte[] pushData = intent.getByteArrayExtra("data");
		PduParser parser = new PduParser(pushData);
		GenericPdu incomingMessage = parser.parse();

		// A null parse result is logged and nothing else happens.
		if (null == incomingMessage) {
			Logger.e(TAG, "Invalid PUSH data");
			return;
		}

		PduPersister p = PduPersister.getPduPersister(context);
		ContentResolver cr = context.getContentResolver();
		int messageType = incomingMessage.getMessageType();

		try {
			switch (messageType) {
			case 130: // notification indication
				NotificationInd nInd = (NotificationInd) incomingMessage;

				// With transaction ids enabled, a content location whose last byte is 61 gets the
				// transaction id bytes appended; a 20-byte location and a 6-byte id give 26 bytes.
				// Other locations stay unchanged.
				if (MmsConfig.getTransIdEnabled()) {
					byte [] contentLocation = nInd.getContentLocation();
					if (61 == contentLocation[contentLocation.length - 1]) {
						byte [] transactionId = nInd.getTransactionId();
						byte [] contentLocationWithId = new byte [contentLocation.length
						                                          + transactionId.length];
						System.arraycopy(contentLocation, 0, contentLocationWithId,
								0, contentLocation.length);
						System.arraycopy(transactionId, 0, contentLocationWithId,
								contentLocation.length, transactionId.length);
						nInd.setContentLocation(contentLocationWithId);
					}
				}

				String senderAddress = incomingMessage.getFrom().getString();
				EncodedStringValue encodedSubject = nInd.getSubject();
				String subject = (encodedSubject != null) ? encodedSubject.getString() : null;

				MessageChannel phoneChannel = MessageChannel.createSmsChannel(senderAddress, false);


				// The attachment records the content location as a string, the MMS MIME type, the
				// advertised size cast to int, and the subject, which may be null.
				Attachment attachment = MessageFactory.createAttachment(new String(nInd.getContentLocation()), "application/vnd.wap.mms-message", (int)nInd.getMessageSize(), subject, null);

				// The body is empty; the content is fetched later through the attachment.
				MessageDescriptor message = MessageFactory.newTextMessage(senderAddress, "", phoneChannel, attachment);

				message.setIncomingMessageAddress(SmsMmsHelper.createMessageAddressForPhoneNumber(senderAddress));

				// Marks the message as waiting for download and as not to be mirrored.
				message.setFlags(MessageDescriptor.FLAG_PENDING_DOWNLOAD | MessageDescriptor.FLAG_DO_NOT_MIRROR);
				InviService.receive(context, message);

				break;

			// Delivery and read-origin indications are accepted but ignored.
			case 134: // delivery indication


				break;

			case 136: // read-origin indication



				break;

			default:
				Logger.e(TAG, "Received unrecognized PDU.");
				break;
			}
		} catch (Exception e) {
			// Any exception while handling the PDU is logged, and no message is delivered.
			Logger.e(TAG,e);
		}
	}

}
