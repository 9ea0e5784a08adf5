/*
 * Mutable holder that callers fill through setters and the nested DeviceContext before it is sent.
 * phoneNumberNotNormalized and displayName have getters but no setters, so only deserialisation or
 * code in this package fills them, while phoneNumberConfirmation can be set but not read back.
 */
package com.gallerex.android.utils.JSON.user;

import com.gallerex.android.utils.JSON.JSONconverter;

/**
 * Registration request body. Gson writes the non-null fields, with the device data nested under
 * "context".
 */
public class User extends JSONconverter {

	String phoneNumber;
	String phoneNumberConfirmation;
	String phoneNumberNotNormalized;
	String email;
	String firstName;
	String lastName;
	String displayName;
	/**
	 * Created together with the User, so getContext never returns null and device data can be set
	 * on it in place.
	 */
	DeviceContext context = new DeviceContext();

	public static JSONconverter newBuilder() {
		return new User();
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Has no getter here; the value is only carried out in the serialised body.
	 */
	public void setPhoneNumberConfirmation(String phoneNumberConfirmation) {
		this.phoneNumberConfirmation = phoneNumberConfirmation;
	}

	public String getPhoneNumberNotNormalized() {
		return phoneNumberNotNormalized;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the live nested object, not a copy, so setting its fields changes this User.
	 */
	public DeviceContext getContext() {
		return context;
	}

	/**
	 * The application and device the user registers from.
	 */
	public static class DeviceContext {
		/**
		 * Every field starts null except version, which as a primitive int reads 0 until
		 * setVersion runs.
		 */
		String application;
		int version;
		String language;
		String deviceId;
		String pushToken;
		String deviceType;
		String deviceName;

		/**
		 * DeviceContext has setters only, so nothing in this class reads its values back.
		 */
		public void setApplication(String application) {
			this.application = application;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public void setPushToken(String pushToken) {
			this.pushToken = pushToken;
		}

		public void setDeviceType(String deviceType) {
			this.deviceType = deviceType;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
	}
}
