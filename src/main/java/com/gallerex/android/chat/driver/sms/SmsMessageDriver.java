/*
 * Coordinates sending and receiving SMS and MMS messages through a chain of queues and tracks each
 * message's delivery status. sendMessage hands a message to the outgoing queue, which saves it and
 * calls back into enqueueMessageForSend; that method routes it to the SMS sender, the MMS sender
 * or the media upload queue. Sent and delivered reports from SmsManager return as broadcasts to
 * the inner receiver, which turns them into status updates written to the database and announced
 * to the UI. The receiver is registered in the constructor and must be released through onDestroy.
 */
package com.gallerex.android.chat.driver.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.chat.driver.BaseMessageDriver;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.telephony.SmsMmsConst;

public class SmsMessageDriver extends BaseMessageDriver {

	private static final String TAG = "SmsMessageDriver";
	
	/**
	 * Holds the registered receiver, or null when none is registered; unregisterSmsSentReceiver
	 * relies on this to avoid unregistering twice.
	 */
	private SmsSentIntentReceiver mSmsSentReceiver = null;
	
	/**
	 * Each stage has its own queue, built with a back-reference to this driver so it can hand
	 * messages on to the next stage. The MMS sender is built with 3 and every other queue with 1.
	 */
	private SmsIncomingMessageQueue mIncomingMessageQueue = new SmsIncomingMessageQueue(1, this);
	private SmsOutgoingMessageQueue mSmsMmsOutgoingMessageQueue = new SmsOutgoingMessageQueue(1, this);
	private SmsMessageSenderQueue mSmsMessageSenderQueue = new SmsMessageSenderQueue(1, this);
	private MmsMessageSenderQueue mMmsMessageSenderQueue = new MmsMessageSenderQueue(3, this);
	
	private MmsMediaUploadQueue mMmsMediaUploadQueue = new MmsMediaUploadQueue(1, this);
	private MmsMediaDownloadQueue mMmsMediaDownloadQueue = new MmsMediaDownloadQueue(1, this);
	
	
	public SmsMessageDriver(Context context) {
		super(context);
		
		// Registering here means reports are handled for the driver's whole lifetime, so every
		// driver created must later get onDestroy or the receiver stays registered on mContext.
		registerSmsSentReceiver();
	}
	
	@Override
	public void onDestroy() {
		// The null check in unregisterSmsSentReceiver makes a second onDestroy call a no-op
		// instead of an IllegalArgumentException from unregisterReceiver.
		unregisterSmsSentReceiver();
	}

	private void registerSmsSentReceiver() {
		mSmsSentReceiver = new SmsSentIntentReceiver();
		IntentFilter f = new IntentFilter(SmsSentIntentReceiver.ACTION_SMS_SENT);
		f.addAction(SmsSentIntentReceiver.ACTION_SMS_DELIVERED);

		f.addDataScheme("smssent");
		f.addDataScheme("smsdelivered");
		
		mContext.registerReceiver(mSmsSentReceiver, f);
	}
	
	private void unregisterSmsSentReceiver() {
		if (mSmsSentReceiver != null) {
			mContext.unregisterReceiver(mSmsSentReceiver);
			mSmsSentReceiver = null;
		}
	}
	
	/**
	 * Puts the message in the queue that uploads its media attachment.
	 */	
	void enqueueMessageForMediaUpload(MessageDescriptor messageDescriptor) {
		mMmsMediaUploadQueue.enqueue(messageDescriptor);
	}
	
	/**
	 * Puts the message in the queue that downloads its media attachment.
	 */
	public void enqueueMessageForMediaDownload(MessageDescriptor messageDescriptor) {
		mMmsMediaDownloadQueue.enqueue(messageDescriptor);
	}
	
	/**
	 * Puts the message in one of the sending queues based on its type. Picture messages are sent
	 * as links via SMS when AppModel.sendMediaAsLinks is set (uploading the media first if needed),
	 * otherwise via MMS.
	 */
	void enqueueMessageForSend(MessageDescriptor messageDescriptor) {
		MessageDescriptor.MessageType messageType = messageDescriptor.getType();
		
		// Mark the message as NOT_SENT while it's being enqueued for processing.
		updateMessageDeliveryStatus(messageDescriptor.getMessageUuid(), MessageDescriptor.MessageDeliveryStatus.NOT_SENT);
		
		// The status is already NOT_SENT before this switch, so a message of an unsupported type
		// keeps that status when the exception below is thrown.
		switch (messageType) {
			case TEXT:
				mSmsMessageSenderQueue.enqueue(messageDescriptor);
				break;
			case PICTURE:
				if (AppModel.sendMediaAsLinks) {
					// For example, a picture already uploaded with a web uri and no pending-upload
					// flag goes straight to the SMS sender. A flagged picture, or one without a
					// web uri, goes to the upload queue first.
					if (!messageDescriptor.isFlagSet(MessageDescriptor.FLAG_PENDING_UPLOAD)
							&& messageDescriptor.asPictureMessage().hasImageWebUri()) {
						mSmsMessageSenderQueue.enqueue(messageDescriptor);
					}
					else {
						// upload the media first
						mMmsMediaUploadQueue.enqueue(messageDescriptor);
					}
				}
				else {
					mMmsMessageSenderQueue.enqueue(messageDescriptor);
				}
				
				break;
			default:
				throw new IllegalArgumentException("SmsMessageSenderQueue received a message of type: " + messageType);
		}
	}
	
	

	@Override
	public void sendMessage(MessageDescriptor messageDescriptor) {
		// Outgoing messages always pass through the outgoing queue first, so any pending save
		// happens before the message is routed for sending.
		mSmsMmsOutgoingMessageQueue.enqueue(messageDescriptor);
	}
	
	@Override
	public void receiveMessage(MessageDescriptor messageDescriptor) {
		mIncomingMessageQueue.enqueue(messageDescriptor);
	}
	
	public void handleSmsSent(MessageDescriptor messageDescriptor) {
		updateMessageDeliveryStatus(messageDescriptor.getMessageUuid(), MessageDescriptor.MessageDeliveryStatus.SENT);
		
		// Mirroring copies the message into the device's native sent box, using its creation time
		// rather than the time of the report.
		if (AppModel.mirrorSmsMessagesToNative) {
			String address = messageDescriptor.getMessageChannel().getPhoneNumber();
			String body = messageDescriptor.getText();
			long timestamp = messageDescriptor.getCreationTime();
			SmsMmsConst.Sms.Sent.addMessage(mContext.getContentResolver(), address, body, null, timestamp);
		}
	}
	
	public void handleSmsFailed(MessageDescriptor messageDescriptor) {
		updateMessageDeliveryStatus(messageDescriptor.getMessageUuid(), MessageDescriptor.MessageDeliveryStatus.SEND_FAILED);
	}
	
	public void updateMessageDeliveryStatus(String messageUuid, MessageDescriptor.MessageDeliveryStatus newDeliveryStatus){
		// The database result is only logged. The UI broadcast below is sent even when the update
		// fails.
		boolean saveMessageResult = DatabaseHelper.getInstance().updateDeliveryStatus(messageUuid, newDeliveryStatus);

		Logger.d(TAG, "Message " + messageUuid + " status changed to: " + newDeliveryStatus + ". DB update successful="
				+ saveMessageResult);
		
		UIEvents.dispatchMessageStatusChangedBroadcast(messageUuid, newDeliveryStatus);
	}

	/**
	 * Non-static so that onReceive can call the enclosing driver's status methods.
	 */
	class SmsSentIntentReceiver extends BroadcastReceiver {

		private static final String TAG = "SmsSentIntentReceiver";
		
		public static final String ACTION_SMS_SENT = "com.gallerex.android.SMS_SENT";
		public static final String ACTION_SMS_DELIVERED = "com.gallerex.android.SMS_DELIVERED";
		public static final String EXTRA_MESSAGE = "extraMessage";

		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{
				String action = intent.getAction();
				if (ACTION_SMS_SENT.equals(action)) {
					// getResultCode returns the result that SmsManager attached when it fired the
					// PendingIntent. Only Activity.RESULT_OK counts as success.
					int resultCode = getResultCode();
					MessageDescriptor messageDescriptor = intent.getParcelableExtra(EXTRA_MESSAGE);
					
					if (resultCode == Activity.RESULT_OK) {
						Logger.i(TAG, "onSmsSentSuccessfully: lookupKey=" + messageDescriptor.getMessageUuid());
						handleSmsSent(messageDescriptor);
					} else {
						Logger.i(TAG, "onSmsSendFailed: errorCode=" + resultCode);
						handleSmsFailed(messageDescriptor);
					}
					
				} else if (ACTION_SMS_DELIVERED.equals(action)) {
					int resultCode = getResultCode();
					MessageDescriptor messageDescriptor = intent.getParcelableExtra(EXTRA_MESSAGE);
					String messageUuid = messageDescriptor.getMessageUuid();

					if (resultCode == Activity.RESULT_OK) {
						updateMessageDeliveryStatus(messageUuid, MessageDescriptor.MessageDeliveryStatus.DELIVERED);
					} else {
						// A failed delivery report is recorded as SEND_FAILED, the same status as
						// a failed send.
						updateMessageDeliveryStatus(messageUuid, MessageDescriptor.MessageDeliveryStatus.SEND_FAILED);
					}
				}
			}
			catch (Exception e) {
				// Any exception is logged and swallowed, so the receiver never throws. This
				// includes a null pointer when the intent lacks the EXTRA_MESSAGE parcelable.
				Logger.e(TAG, e);
			}
		}
	}
	
}
