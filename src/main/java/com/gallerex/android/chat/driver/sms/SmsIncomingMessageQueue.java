/*
 * Stores each incoming message: it builds previews, marks it RECEIVED and saves it. Once the save
 * succeeds, it may queue the media download, broadcasts the message to the UI, and may write a
 * copy to the native SMS inbox.
 */
package com.gallerex.android.chat.driver.sms;

import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.telephony.SmsMmsConst;

public class SmsIncomingMessageQueue extends BaseSmsMessageQueue {

	private static final String TAG = "SmsIncomingMessageQueue";

	public SmsIncomingMessageQueue(int poolSize, SmsMessageDriver messageDriver) {
		super(poolSize, false, messageDriver);
	}

	@Override
	protected boolean processItem(MessageDescriptor messageDescriptor) throws Exception {
		boolean result = true;

		// Save the message to DB
		messageDescriptor.createPreviews();
		messageDescriptor.setDeliveryStatus(MessageDeliveryStatus.RECEIVED);
		// The sender's contact name or number, as the Invi queue names its senders
		messageDescriptor.setSenderDisplayName(messageDescriptor.getIncomingMessageAddress().getDisplayName());
		// A negative id means the save failed. Nothing is then queued, broadcast or mirrored, yet
		// the item still returns true.
		long writtenMessageId = DatabaseHelper.getInstance().saveMessage(messageDescriptor);

		if (writtenMessageId >= 0) {
			Logger.d(TAG, "Incoming Message " + messageDescriptor + " saved to DB");

			// Queued only when automatic download is on; otherwise the pending flag stays set.
			if (messageDescriptor.isFlagSet(MessageDescriptor.FLAG_PENDING_DOWNLOAD) && AppModel.automaticallyDownloadMms) {
				getMessageDriver().enqueueMessageForMediaDownload(messageDescriptor);
			}

			// Dispatch the event to the system
			UIEvents.dispatchMessageReceivedBroadcast(messageDescriptor);

			// A copy goes to the native inbox only when both settings are on.
			if (AppModel.mirrorSmsMessagesToNative && AppModel.preventDuplicateSmsNotifications) {
				// Messages built from downloaded MMS parts carry FLAG_DO_NOT_MIRROR and are not written to
				// the native inbox.
				if (!messageDescriptor.isFlagSet(MessageDescriptor.FLAG_DO_NOT_MIRROR)) {
					String phoneNumber = messageDescriptor.getMessageChannel().getPhoneNumber();
					String text = messageDescriptor.getText();
					long creationTime = messageDescriptor.getCreationTime();
					SmsMmsConst.Sms.Inbox.addMessage(getContext().getContentResolver(), phoneNumber, text, null, creationTime, true);
				}
			}
		}

		return result;
	}



}
