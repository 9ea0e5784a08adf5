/*
 * Common base for SMS and MMS queues. It passes the pool size and network-state flag to
 * AbsMessageQueue and keeps the driver that subclasses use to reach other queues.
 */
package com.gallerex.android.chat.driver.sms;

import com.gallerex.android.chat.driver.AbsMessageQueue;

public abstract class BaseSmsMessageQueue extends AbsMessageQueue {
	
	private SmsMessageDriver mMessageDriver;
	

	public BaseSmsMessageQueue(int poolSize, boolean dependOnNetworkState, SmsMessageDriver messageDriver) {
		super(poolSize, dependOnNetworkState);
		mMessageDriver = messageDriver;
	}

	public SmsMessageDriver getMessageDriver() {
		return mMessageDriver;
	}
	
	

}
