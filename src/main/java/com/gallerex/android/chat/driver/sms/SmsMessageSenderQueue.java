package com.gallerex.android.chat.driver.sms;

import com.gallerex.android.model.descriptors.MessageDescriptor;

public class SmsMessageSenderQueue extends BaseSmsMessageQueue {

	public SmsMessageSenderQueue(int poolSize, SmsMessageDriver messageDriver) {
		super(poolSize, false, messageDriver);

		setAutoRetryOnFailure(false);
	}

	@Override
	protected boolean processItem(MessageDescriptor messageDescriptor) throws Exception {
		return false;
	}

}
