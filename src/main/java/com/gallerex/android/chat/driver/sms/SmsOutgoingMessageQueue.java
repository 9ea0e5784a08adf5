/*
 * First stage for outgoing SMS and MMS messages. It saves a message to the database when the
 * message is flagged as unsaved, announces the save to the UI, and then passes the message to the
 * driver for routing to a sending queue.
 */
package com.gallerex.android.chat.driver.sms;

import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;

public class SmsOutgoingMessageQueue extends BaseSmsMessageQueue {

	private static final String TAG = "SmsOutgoingMessageQueue";

	public SmsOutgoingMessageQueue(int poolSize, SmsMessageDriver messageDriver) {
		super(poolSize, false, messageDriver);
	}

	@Override
	protected boolean processItem(MessageDescriptor messageDescriptor) throws Exception {
		if (messageDescriptor.isFlagSet(MessageDescriptor.FLAG_PENDING_SAVE)) {
			// The flag is cleared before saving, so a descriptor processed again is not saved a
			// second time, even if this save failed.
			messageDescriptor.clearFlag(MessageDescriptor.FLAG_PENDING_SAVE);
			
			long saveMessageResult = DatabaseHelper.getInstance().saveMessage(messageDescriptor);
			
			// A negative result is treated as a failed save. No broadcast or log is made, but the
			// message is still sent below.
			if (saveMessageResult >= 0) {
				UIEvents.dispatchOutgoingMessageSavedBroadcast(messageDescriptor);
				Logger.d(TAG, "Outgoing Message " + messageDescriptor + " saved to DB");
			}
		}
		
		getMessageDriver().enqueueMessageForSend(messageDescriptor);
		
		return true;
	}
}
