/*
 * Sends READ receipts through the Invi driver, trying up to three times with growing pauses. On
 * success, every message uuid listed in the wrapped read message is marked READ in the database.
 * The descriptor itself moves to NOT_SENT and then to SENT or SEND_FAILED, and a failed send also
 * writes a thread snippet.
 */
package com.gallerex.android.chat.driver.invi;

import android.util.Log;

import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.JSON.messages.MessageReadMessage;

public class ReadMessageQueue extends BaseInviMessageQueue {
	
	private static final String TAG = "ReadMessageQueue";

	public ReadMessageQueue(int initialSize, InviMessageDriver messageDriver) {
		super(initialSize, messageDriver);
		// Turns on the base queue's exponential backoff option for items that fail.
		setStartExponentialBackoffOnFailure(true);
	}

	@Override
	protected boolean processItem(MessageDescriptor messageDescriptor) throws Exception {
		boolean result = false;
		
		// Without an active account, username and token, no send is attempted: items other than
		// presence are marked SEND_FAILED and false is returned.
		if (!InviAccountManager.getInstance().isAccountActive() || AppModel.username == null || AppModel.authToken == null) {
			if (messageDescriptor.getType() != MessageDescriptor.MessageType.PRESENCE) {
				updateMessageDeliveryStatus(messageDescriptor, MessageDeliveryStatus.SEND_FAILED);
			}
			return result;
		}
		
		updateMessageDeliveryStatus(messageDescriptor, MessageDeliveryStatus.NOT_SENT);
		
		boolean sent = false;
		int tryCount = 0;
		int initialWaitingTime = 2;
		int waitingTime = initialWaitingTime;
		final int MAXIMUM_TRIES = 3;
			
		while (tryCount < MAXIMUM_TRIES) {
				
			Log.d("JSON", "Sending READ message- try#=" + tryCount);
			sent = sendMessage(messageDescriptor);
				
			if (sent) {
				break;
			}
			else {
				Log.d("JSON", "Sending READ message- try#=" + tryCount + " Failed!, waiting " + waitingTime);
				tryCount++;
				// Squares the pause, so it sleeps 4 s after the first failure and 16 s after the
				// second. The third failure leaves at the check below without sleeping.
				waitingTime = waitingTime * waitingTime;
				if (tryCount >= MAXIMUM_TRIES) {
					break;
				}
				try {
					Thread.sleep(waitingTime * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
			
		if (sent) {
			MessageReadMessage message = (MessageReadMessage) messageDescriptor.getWrapper().getWrappedMessage();
			
			// One READ message can acknowledge several messages, so each listed uuid gets its own
			// status update.
			for (int i = 0; i < message.getMessageUuidCount(); i++) {
				DatabaseHelper.getInstance().updateDeliveryStatus(message.getMessageUuid(i), MessageDeliveryStatus.READ);
			}
			
			result = true;
			Log.d(TAG, "Sent READ message " + messageDescriptor.getText());
			updateMessageDeliveryStatus(messageDescriptor, MessageDeliveryStatus.SENT);
		} else {
			updateMessageDeliveryStatus(messageDescriptor, MessageDeliveryStatus.SEND_FAILED);
			DatabaseHelper.getInstance().saveMessageSnippetToThread(messageDescriptor);
		}
		
		return result;
	}

	@Override
	protected void onItemProcessedSuccessfully(MessageDescriptor item) {
		
	}

}
