/*
 * Local channel with a fixed address, whose thread is reported as hidden. It has no phone number
 * and no notification sound.
 */
package com.gallerex.android.chat.model.channels;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import android.net.Uri;

public class MyInviMessageChannel extends MessageChannel {
	
	public MyInviMessageChannel() {
		super("my_invi@localhost");
		// Presetting these stops the base class from deriving the uuid and normalized address from
		// the address digits.
		mUuid = mAddress;
		mNormalizedAddress = mAddress;
	}
	
	@Override
	public int getType() {
		return MessageDescriptor.MessageChannelType.MY_INVI;
	}
	
	@Override
	public String toString() {
		return mAddress;
	}

	public Uri getNotificationSoundUri() {
		return null;
	}

	protected String initPhoneNumber() {
		return null;
	}

	@Override
	public boolean isThreadHidden() {
		return true;
	}

	@Override
	public int getUiColor() {
		return 0xffAD1600;
	}
}
