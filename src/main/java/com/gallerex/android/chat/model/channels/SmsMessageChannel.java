/*
 * SMS channel whose address is the "sms:" prefix followed by a phone number. The optional label is
 * only used for display. The public two-argument constructor lets code outside the package attach
 * that label.
 */
package com.gallerex.android.chat.model.channels;

import android.net.Uri;

import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;

public class SmsMessageChannel extends MessageChannel {

	private static final String TAG = "SmsMessageChannel";

	private String mLabelType;

	SmsMessageChannel(String address) {
		this(address, null);
	}

	public SmsMessageChannel(String address, String labelType) {
		super(address);
		mLabelType = labelType;
	}

	@Override
	public int getType() {
		return MessageDescriptor.MessageChannelType.SMS;
	}

	public String getAddressLabel() {
		return mLabelType;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(getTypeString());
		builder.append(" ");
		// getPhoneNumber strips the prefix. For example, "sms:+15551234567" with label "work"
		// shows as the type string, then " +15551234567 (work)". An empty or null label adds
		// nothing.
		builder.append(getPhoneNumber());
		if (mLabelType != null && mLabelType.length() > 0) {
			builder.append(" (").append(mLabelType).append(")");
		}

		return builder.toString();
	}

	protected String initPhoneNumber() {
		// For example, "sms:+15551234567" yields "+15551234567".
		return mAddress.substring(SMS_PREFIX.length());
	}

	@Override
	public Uri getNotificationSoundUri() {
		return AppModel.smsNotificationSoundUri;
	}

	@Override
	public int getUiColor() {
		return 0xff0077B8;
	}
}
