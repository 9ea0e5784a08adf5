/*
 * Holds a user or contact's names, phone numbers, email and photo URIs, and converts it to and
 * from an Android Parcel, a User and a UserDescriptorProto. For equals and hashCode, identity is
 * the username, falling back to the phone when the username is empty. compareTo orders by phone
 * alone. getDisplayName picks the first non-empty of display name and phoneNumberNotNormalized,
 * then returns phone, and toString builds on it.
 */
package com.gallerex.android.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallerex.android.utils.JSON.user.User;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes a user or contact
 * 
 */

public class UserDescriptor implements Parcelable, ICatalogAdapterItemModel,
		Comparable<UserDescriptor> {
	
	public long id;
	public String displayName;
	public String username;
	public String firstName;
	public String lastName;
	public String phone;
	public String phoneNumberNotNormalized;
	public String email;
	public String defaultContactPhotoUri;
	public String contactPhotoUri;
	public String lookupKey;
	public String coverUri;
	public long contactId;
	/**
	 * Set through setIsKnownIfInviUser. The no-argument constructor starts it at true, and it
	 * survives parceling as the int 1 or 0.
	 */
	private boolean isKnownIfInviUser;  // false when the contact is known not to have an Invi account
	/**
	 * phoneNumbers and emailAddresses are set only by the full constructor. They are not written
	 * to a Parcel, so a descriptor read back from one has both null.
	 */
	public Set<String> phoneNumbers;
	public Set<String> emailAddresses;
	
	public UserDescriptor(long id, long contactId, String firstName,
			String lastName, String userName, String phoneNumber, String phoneNumberNotNormalized, String email,
			String defaultContactPhotoUri, String contactPhotoUri,
			String displayName, Set<String> phoneNumbers, Set<String> emailAddresses,
			boolean isKnownIfInviUser) {
		
		this.id = id;
		this.contactId = contactId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.username = userName;
		this.phone = phoneNumber;
		this.phoneNumberNotNormalized = phoneNumberNotNormalized;
		this.email = email;
		this.defaultContactPhotoUri = defaultContactPhotoUri;
		this.contactPhotoUri = contactPhotoUri;
		this.displayName = displayName;
		this.phoneNumbers = phoneNumbers;
		this.emailAddresses = emailAddresses;
		this.setIsKnownIfInviUser(isKnownIfInviUser);
	}
	
	// used by the createFrom factories
	public UserDescriptor() {
		this.setIsKnownIfInviUser(true);
	}
	
	public void setIsKnownIfInviUser(boolean isKnownIfInviUser) {
		this.isKnownIfInviUser = isKnownIfInviUser;
	}
	
	public boolean isKnownIfInviUser() {
		return this.isKnownIfInviUser;
	}

	/**
	 * This setter and its getter work on defaultContactPhotoUri, and the pair below works on
	 * contactPhotoUri. coverUri is not touched by either pair.
	 */
	public void setDefaultContactCoverPhotoUri(String coverPhotoUri) {
		this.defaultContactPhotoUri = coverPhotoUri;
	}

	public String getDefaultContactCoverPhotoUri() {
		return this.defaultContactPhotoUri;
	}

	public void setContactCoverPhotoUri(String photoDefaultUri) {
		this.contactPhotoUri = photoDefaultUri;
	}

	public String getContactCoverPhotoUri() {
		return this.contactPhotoUri;
	}

	public String getUserName() {
		return this.username;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the Parcel constructor exactly, because Parcel values are
	 * read back by position. A new field has to be added at the same spot in both.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeLong(this.contactId);
		out.writeString(this.firstName);
		out.writeString(this.lastName);
		out.writeString(this.username);
		out.writeString(this.phone);
		out.writeString(this.phoneNumberNotNormalized);
		out.writeString(this.email);
		out.writeString(this.defaultContactPhotoUri);
		out.writeString(this.contactPhotoUri);
		out.writeString(this.lookupKey);
		out.writeString(this.coverUri);
		out.writeString(this.displayName);
		out.writeInt(this.isKnownIfInviUser ? 1 : 0);
	}
	
	/**
	 * Anything Double.parseDouble accepts counts as numeric. For example, "12.5", "-3" and "1e3"
	 * return true, while "12a" returns false.
	 */
	public static boolean isNumeric(String str) {
		try	{
			Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	
	public static boolean isLetter(char c) {
		int i = (int) c;
		// Only ASCII A to Z (65 to 90) and a to z (97 to 122) pass, so accented letters and
		// letters from other scripts return false.
		if ((65 <= i && i <= 90) || (97 <= i && i <= 122)) {
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(UserDescriptor participant) {
		if (this != null && participant != null) { 
			// Orders lexicographically by the phone string, so "+12" sorts before "+9".
			return phone.compareTo(participant.phone);
		}
		return 0;
	}
	
	// returning the more valid names to show
	public String getDisplayName() {
		if (!StringUtils.isEmpty(this.displayName)) {
			return this.displayName;
		}
		// Falls back to phoneNumberNotNormalized before phone. The phone returned at the end may
		// itself be null.
		if (!StringUtils.isEmpty(this.phoneNumberNotNormalized)) {
			return this.phoneNumberNotNormalized;
		}
		return this.phone;
	}
	
	@Override
	public String toString() {
		return getDisplayName() + " " + phone;
	}
	
	public String asString() {
		return "id=" + id + ", username=" + username + ", firstName=" + firstName + ", lastName=" + lastName;
	}
	
	public static final Parcelable.Creator<UserDescriptor> CREATOR = new Parcelable.Creator<UserDescriptor>() {
		public UserDescriptor createFromParcel(Parcel in) {
			return new UserDescriptor(in);
		}

		public UserDescriptor[] newArray(int size) {
			return new UserDescriptor[size];
		}
	};

	private UserDescriptor(Parcel in) {
		this.id = in.readLong();
		this.contactId = in.readLong();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.username = in.readString();
		this.phone = in.readString();
		this.phoneNumberNotNormalized = in.readString();
		this.email = in.readString();
		this.defaultContactPhotoUri = in.readString();
		this.contactPhotoUri = in.readString();
		this.lookupKey = in.readString();
		this.coverUri = in.readString();
		this.displayName = in.readString();
		// Any value other than 1 reads back as false.
		this.isKnownIfInviUser = in.readInt() == 1 ? true : false;
	}

	@Override
	public long getId() {
		return id;
	}

	public String getFirstName() {
		return this.firstName;
	}
	
	public String getLastName() {
		return this.lastName;
	}
	
	@Override
	public boolean equals(Object o) {
		// Identity is the username, falling back to phone when the username is null or empty. Two
		// descriptors with neither are never equal, not even to themselves.
		boolean result = false;
		
		if(o instanceof UserDescriptor) {
	         UserDescriptor u = (UserDescriptor) o; 
	         
	         String uName = this.username;
	         String uExternalName = u.username;
	         
	         if (StringUtils.isEmpty(uName)) {
	             uName = this.phone;
	         }
	         if (StringUtils.isEmpty(uExternalName)) {
	        	 uExternalName = u.phone;
	         }
	         
	         result = uName != null && uExternalName != null && uName.equals(uExternalName);
	    }
	    return result;		
	}
	
	@Override
	public int hashCode() {
		String uName = this.username;
        String uPhone = this.phone;
        
		// Mirrors equals by hashing the username when it is non-empty and the phone otherwise, so
		// equal descriptors get equal hashes. With neither set, the hash is 0.
		return !StringUtils.isEmpty(uName) ? uName.hashCode() : (uPhone != null ? uPhone.hashCode() : 0);
	}
	
	public static UserDescriptor createFrom(User user) {
		
		UserDescriptor result = new UserDescriptor();
		
		// The username is set to an empty string, so equals and hashCode for these descriptors key
		// on phone.
		result.username 			= "";
		result.firstName 			= user.getFirstName();
		result.lastName 			= user.getLastName();
		result.email 		 		= user.getEmail();
		result.phone 				= user.getPhoneNumber();
		result.phoneNumberNotNormalized = user.getPhoneNumberNotNormalized();
		result.displayName 			= user.getDisplayName();
		
		return result;
	}
	
	public static UserDescriptor createFrom(UserDescriptorProto descriptorProto) {

		UserDescriptor ud = new UserDescriptor();
		
		ud.username 			= descriptorProto.getUserName();
		ud.firstName 			= descriptorProto.getFirstName();
		ud.lastName 			= descriptorProto.getLastName();
		ud.email 		 		= descriptorProto.getEmail();
		ud.phone 				= descriptorProto.getPhoneNumber();
		ud.phoneNumberNotNormalized = descriptorProto.getPhoneNumberNotNormalized();
		ud.displayName 			= descriptorProto.getDisplayName();
		
		return ud;		
	}
	
	public UserDescriptorProto toUserDescriptorProto(boolean includeFullUserInfo) {

		// setUserName is always called. The other six fields are set only when includeFullUserInfo
		// is true, so a false call yields a proto that carries the username alone.
		UserDescriptorProto userBuilder = (UserDescriptorProto) UserDescriptorProto.newBuilder();
		
		userBuilder.setUserName(username);
		
		if (includeFullUserInfo) {
			userBuilder.setFirstName(this.firstName);
			userBuilder.setLastName(this.lastName);
			userBuilder.setPhoneNumber(this.phone);
			userBuilder.setPhoneNumberNotNormalized(this.phoneNumberNotNormalized);
			userBuilder.setEmail(this.email);		    
		    userBuilder.setDisplayName(this.displayName);
		}
		
		return userBuilder;
	}

}
