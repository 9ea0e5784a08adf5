/*
 * Default channel for any address that has no SMS or Google Voice prefix and is not the support
 * address. Its phone number is derived from the address characters.
 */
package com.gallerex.android.chat.model.channels;

import android.net.Uri;

import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;

public class InviMessageChannel extends MessageChannel {
	
	InviMessageChannel(String address) {
		super(address);
	}

	@Override
	public int getType() {
		return MessageDescriptor.MessageChannelType.INVI;
	}

	@Override
	public String toString() {
		return getTypeString() + " " +mAddress;
	}

	protected String initPhoneNumber() {
		// For example, "1 (555) 123-4567" is reduced to "15551234567". That has 11 characters and
		// no '+', so it becomes "+15551234567".
		String phone = mAddress.replaceAll("[^\\d\\+]", "");
		// With 11 or more characters and no leading '+', the number is
		// treated as international and a '+' is prepended.
		if (phone.length() >= 11 && !phone.startsWith("+")) {
			phone = "+" + phone;
		}
		return phone;
	}

	@Override
	public Uri getNotificationSoundUri() {
		return AppModel.notificationSoundUri;
	}

	@Override
	public int getUiColor() {
		return 0xffAD1600;
	}
}
