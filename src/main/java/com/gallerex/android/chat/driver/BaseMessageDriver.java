package com.gallerex.android.chat.driver;

import android.content.Context;

import com.gallerex.android.InviApplication;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.model.descriptors.MessageDescriptor;

/**
 * Subclasses supply sending, receiving and teardown. The request factory comes from the
 * application instance.
 */
abstract public class BaseMessageDriver
{
	protected Context mContext;
	private ServerRequestFactory mServerRequestFactory = null;
	
	public BaseMessageDriver(Context context)
	{
		mContext = context;
		// Fetched once here, and getServerRequestFactory returns this same reference.
		mServerRequestFactory = InviApplication.getInstance().getServerRequestFactory();
	}
	
	/**
	 * Sends an outgoing message
	 * @param message Outgoing message
	 */
	public abstract void sendMessage(MessageDescriptor message);
	
	/**
	 * Handles an incoming message
	 * @param message Received message
	 */
	public abstract void receiveMessage(MessageDescriptor message);

	/**
	 * Called when driver is destroyed
	 */
	public abstract void onDestroy();
	
	public ServerRequestFactory getServerRequestFactory()
	{
		return mServerRequestFactory;
	}
}
