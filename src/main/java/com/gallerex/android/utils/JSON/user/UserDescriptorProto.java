/*
 * JSON-mapped transfer holder for a user: all fields are package-private and have getters and
 * setters, except coverPhotoUri, which can be set but not read back here. newBuilder returns an
 * empty instance typed as JSONconverter.
 */
package com.gallerex.android.utils.JSON.user;

import com.gallerex.android.utils.JSON.JSONconverter;

/**
 * Transfer form of UserDescriptor. userName is package-visible because UserList sets it directly.
 */
public class UserDescriptorProto extends JSONconverter {

	String userName;
	String firstName;
	String lastName;
	String phoneNumber;
	/**
	 * Kept apart from phoneNumber; nothing here derives one from the other.
	 */
	String phoneNumberNotNormalized;
	String email;
	String displayName;
	String coverPhotoUri;

	/**
	 * An explicit public no-argument constructor keeps the class creatable by newBuilder and by
	 * reflection even if other constructors are added later.
	 */
	public UserDescriptorProto() {
		super();
	}

	public static JSONconverter newBuilder() {
		return new UserDescriptorProto();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumberNotNormalized() {
		return phoneNumberNotNormalized;
	}

	public void setPhoneNumberNotNormalized(String phoneNumberNotNormalized) {
		this.phoneNumberNotNormalized = phoneNumberNotNormalized;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * No getter exists, so the value leaves only through serialisation or through code in this
	 * package.
	 */
	public void setCoverPhotoUri(String coverPhotoUri) {
		this.coverPhotoUri = coverPhotoUri;
	}
}
