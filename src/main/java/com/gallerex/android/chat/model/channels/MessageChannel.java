/*
 * Abstract chat channel identified by its address string, with one subclass per channel type.
 * Factory methods pick the subclass from the address prefix, and parcels carry only the address,
 * so unparcelling goes back through create. The phone number, normalized address and thread uuid
 * are worked out lazily and cached in protected fields. Equality and hashing use the channel type
 * together with the normalized address.
 */
package com.gallerex.android.chat.model.channels;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gallerex.android.InviApplication;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.descriptors.MessageAddressDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.helperClasses.MessageAddress;
import com.gallerex.android.utils.JSON.user.UserId;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.StringUtils;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;

public abstract class MessageChannel implements ICatalogAdapterItemModel, Parcelable {

	private static final String TAG = "MessageChannel";

	/** the COUNTRY_REGION is used when resolving short phone numbers */
	protected static String COUNTRY_REGION;

	public static final String SMS_PREFIX = "sms:";
	static final String VALID_SMS_PREFIX = SMS_PREFIX + "+";
	public static final String GOOGLE_VOICE_PREFIX = "gv:";
	public static final String GROUP_PREFIX = "group_";

	protected String mAddress = null;
	protected String mPhoneNumber = null;
	protected String mNormalizedAddress = null;
	protected String mUuid = null;

	static {
		// Runs once, when the class is first loaded, so the application instance must be available
		// by then. An empty or null SIM country falls back to "US", and the result is upper-cased
		// because region codes are upper case.
		TelephonyManager tm = ((TelephonyManager) InviApplication
				.getInstance().getSystemService("phone"));
		COUNTRY_REGION = tm.getSimCountryIso();
		if (COUNTRY_REGION == null || COUNTRY_REGION.length() == 0) {
			COUNTRY_REGION = "US";
		}
		COUNTRY_REGION = COUNTRY_REGION.toUpperCase();
		Logger.i(TAG, "COUNTRY_REGION is set to: " + COUNTRY_REGION);
	}

	/**
	 * Rejects both null and empty strings. Every subclass goes through here.
	 */
	MessageChannel(String address) {
		if (address == null || address.length() == 0) {
			throw new IllegalArgumentException("null address");
		}
		mAddress = address;
	}

	public static MessageChannel create(String address) {
		if (address == null || address.length() == 0) {
			throw new IllegalArgumentException("null address");
		}
		// The support address always maps to the one shared server channel, an SMS or Google
		// Voice prefix to its channel, and any other address becomes an InviMessageChannel.
		if (address.equals("support@chat.example")) {
			// Returns the shared constant, not a new object, so every support channel is the same
			// instance.
			return Const.INVI_SERVER_MESSAGE_CHANNEL;
		} else if (address.startsWith(SMS_PREFIX)) {
			return new SmsMessageChannel(address);
		} else if (address.startsWith(GOOGLE_VOICE_PREFIX)) {
			return new GoogleVoiceMessageChannel(address);
		} else {
			return new InviMessageChannel(address);
		}
	}

	public static MessageChannel createGoogleVoiceChannel(String phoneNumber) {
		try {
			// Any exception here is logged and rethrown as IllegalArgumentException.
			phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
			return new GoogleVoiceMessageChannel(GOOGLE_VOICE_PREFIX
					+ phoneNumber);
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
		throw new IllegalArgumentException("Failed to parse phone number");
	}
	
	public static MessageChannel createSmsChannel(String phoneNumber,
			boolean addCountryPrefix) {

		try {
			phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);

			// Only numbers without a leading '+' are resolved against COUNTRY_REGION. For example,
			// with region "US", "555-123-4567" is stripped to "5551234567" and formatted in E164
			// as "+15551234567".
			if (addCountryPrefix && !phoneNumber.startsWith("+")) {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				final Phonenumber.PhoneNumber parsedPhoneNumber = phoneUtil
						.parse(phoneNumber, COUNTRY_REGION);
				phoneNumber = phoneUtil.format(parsedPhoneNumber,
						PhoneNumberUtil.PhoneNumberFormat.E164);
				// This IllegalArgumentException is also caught below, logged, and replaced by a
				// new one with the same message.
				if (!phoneNumber.startsWith("+")) {
					throw new IllegalArgumentException(
							"Failed to parse phone number");
				}
			}
			return new SmsMessageChannel(SMS_PREFIX + phoneNumber);
		} catch (Exception e) {
			// parsing failures of the phone number library end up here
			Logger.e(TAG, e);
		}
		throw new IllegalArgumentException("Failed to parse phone number");
	}

	protected abstract String initPhoneNumber();

	public String getPhoneNumber() {
		// Cached once non-null. Subclasses whose initPhoneNumber returns null recompute it on
		// every call.
		if (mPhoneNumber == null) {
			mPhoneNumber = initPhoneNumber();
		}
		return mPhoneNumber;
	}

	public String getTypeString() {
		return MessageDescriptor.MessageChannelType.toString(getType());
	}

	public abstract int getType();

	public String getAddress() {
		return mAddress;
	}

	public String getThreadUuid() {
		if (mUuid == null) {
			String uuid = getNormalizedAddress();
			int l = uuid.length();
			// Only the last 9 characters of the normalized address are kept. For example, an
			// 11-character value loses its first 2 characters. Group channels then get the
			// "group_" prefix.
			if (l > 9) {
				uuid = uuid.substring(l - 9, l);
			}
			mUuid = uuid;
			if (isGroupChatChannel()) {
				mUuid = GROUP_PREFIX + mUuid;
			}
		}
		return mUuid;
	}

	public long getId() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Two channels are equal when their types match and their normalized addresses match,
		// whatever their raw addresses or labels.
		if (obj != null && obj instanceof MessageChannel) {
			MessageChannel mCh = (MessageChannel) obj;
			return mCh.getType() == this.getType()
					&& mCh.getNormalizedAddress().equals(
							this.getNormalizedAddress());
		}
		return false;
	}

	public String getNormalizedAddress() {
		if (mNormalizedAddress == null) {
			mNormalizedAddress = StringUtils.getDigitsOnly(mAddress);
		}
		return mNormalizedAddress;
	}

	public boolean isGroupChatChannel() {
		// Only INVI channels whose raw address starts with "group_" count as group chats.
		return ((getType() == MessageDescriptor.MessageChannelType.INVI) && mAddress.startsWith(GROUP_PREFIX));
	}

	public boolean isThreadHidden() {
		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same two values as equals, so equal channels hash alike.
		return getNormalizedAddress().hashCode() * 31 + getType();
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Only the address is written; CREATOR rebuilds the rest from it.
		dest.writeString(mAddress);
	}

	public abstract Uri getNotificationSoundUri();
	public abstract int getUiColor();
	public abstract String toString();

	public String asString() {
		return "address=" + getAddress() + ", normalizedAddress="
				+ getNormalizedAddress() + ", phone=" + getPhoneNumber()
				+ ", uuid=" + getThreadUuid();
	}
	
	public MessageAddressDescriptor toMessageAddressDescriptor() {
		// The user name carries the full raw address, prefix included, wrapped as the single user
		// of the message address.
		UserId userId = (UserId) UserId.newBuilder();
		userId.setUserName(getAddress());
		
		MessageAddress msgAddress = (MessageAddress) MessageAddress.newBuilder();
		msgAddress.addUser(userId);
		
		return new MessageAddressDescriptor(msgAddress);
	}
	
	public static final Parcelable.Creator<MessageChannel> CREATOR = new Parcelable.Creator<MessageChannel>() {

		public MessageChannel createFromParcel(Parcel in) {
			// Rebuilt through create(), which tells the subclass by the address's prefix.
			return MessageChannel.create(in.readString());
		}

		public MessageChannel[] newArray(int size) {
			return new MessageChannel[size];
		}

	};
}
