/*
 * JSON-mapped holder for one user reference: the user name, first, last and display names, and a
 * phone. phone can only be set, and displayName may be missing, which hasDisplayName tests as
 * non-null; newBuilder returns an empty instance typed as JSONconverter.
 */
package com.gallerex.android.utils.JSON.user;

import com.gallerex.android.utils.JSON.JSONconverter;

/**
 * One addressee of a message: the user name plus the names shown for it.
 */
public class UserId extends JSONconverter {

	String userName;
	String firstName;
	String lastName;
	String displayName;
	String phone;

	public static JSONconverter newBuilder() {
		return new UserId();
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

	/**
	 * Only null counts as missing; any value that has been set returns true.
	 */
	public boolean hasDisplayName() {
		return displayName != null;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
