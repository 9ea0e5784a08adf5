/*
 * Google Voice channel whose address is the "gv:" prefix followed by a phone number. The phone
 * number is that address with the prefix removed. The optional label is only used for display.
 */
package com.gallerex.android.chat.model.channels;

import android.net.Uri;

import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;

public class GoogleVoiceMessageChannel extends MessageChannel {

	private static final String TAG = "GoogleVoiceMessageChannel";
	
	private String mLabelType;
	
	/**
	 * The constructors are package-private, so outside this package these channels come from
	 * MessageChannel.create or createGoogleVoiceChannel.
	 */
	GoogleVoiceMessageChannel(String address) {
		this(address, null);
	}
	
	GoogleVoiceMessageChannel(String address, String labelType) {
		super(address);
		mLabelType = labelType;
	}

	@Override
	public int getType() {
		return MessageDescriptor.MessageChannelType.GOOGLE_VOICE;

	}
	
	public String getAddressLabel() {
		return mLabelType;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getTypeString());
		builder.append(" ");
		builder.append(getPhoneNumber());
		// The label is appended only when it is non-empty. For example, number 5551234567 with
		// label "mobile" gives the type string, then " 5551234567 (mobile)".
		if (mLabelType != null && mLabelType.length() > 0) {
			builder.append(" (").append(mLabelType).append(")");
		}

		return builder.toString();
	}

	protected String initPhoneNumber() {
		// For example, "gv:5551234567" yields "5551234567".
		return mAddress.substring(GOOGLE_VOICE_PREFIX.length());
	}
	
	@Override
	public Uri getNotificationSoundUri() {
		return AppModel.smsNotificationSoundUri;
	}

	@Override
	public int getUiColor() {
		return 0xff17B877;
	}
}
