/*
 * Decides whether an outgoing picture message is ready to send. An item counts as processed only
 * once its picture has a web uri, and each processed item is handed back to the driver's send
 * queue.
 */
package com.gallerex.android.chat.driver.sms;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.PictureMessage;

public class MmsMediaUploadQueue extends BaseSmsMessageQueue {
	
	private static final String TAG = "MmsMediaUploadQueue";

	public MmsMediaUploadQueue(int poolSize, SmsMessageDriver messageDriver) {
		super(poolSize, true, messageDriver);
		setStartExponentialBackoffOnFailure(true);
	}
	
	
	@Override
	protected boolean processItem(MessageDescriptor messageDescriptor) {
		boolean result = false;
		
		PictureMessage message = messageDescriptor.asPictureMessage();
		// Without a web uri the result is false, whether or not FLAG_PENDING_UPLOAD is set.
		if (message.hasImageWebUri()) {
			result = true;
		} else if (messageDescriptor.isFlagSet(MessageDescriptor.FLAG_PENDING_UPLOAD)) {
			result = false;
		} else {
			result = false;
		}
		return result;
	}
	
	private String getPhotoUuid(String uri) {
		int ix = uri.lastIndexOf('/');
		String uuid = uri.substring(ix + 1);
		return uuid;
	}

	@Override
	protected void onItemProcessedSuccessfully(MessageDescriptor item) {
		getMessageDriver().enqueueMessageForSend(item);
	}


	
}
