package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.utils.JSON.JSONconverter;
import com.gallerex.android.utils.JSON.messages.helperClasses.Status;

/**
 * This class define message what describe chat user activity
 *
 */
public class PresenceMessage extends AbstractMessageLite {
	/**
	 * time stamp of presence message
	 */
	long timeStamp;
	
	/**
     * device uid associated with presence message what we send
     */
	String deviceUid;
	
	/**
	 * visibility flag of presence
	 */
	boolean visible;
	
	/**
	 * define user activity
	 */
    Status status;
    
    /**
     * internal message (this message doesn't save to soft and doesn't show to user for read)
     */
    TextMessage internalMessage;
    
    /**
     * invi thread user id
     */
    private String userId;
    
    /**
     * this variable keep us visible property initiate or not
     */
    boolean hasVisible = false;
    
	/**
	 * A separate field from creationDate; hasTimeStamp in the parent checks creationDate, not
	 * this.
	 */
	public long getTimeStamp() {
		return timeStamp;
	}


	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}


	public String getDeviceUid() {
		return deviceUid;
	}


	public void setDeviceUid(String deviceUid) {
		this.deviceUid = deviceUid;
	}

	/**
	 * Also sets hasVisible, so Gson writes both fields. Gson fills fields directly when reading,
	 * so hasVisible comes from the JSON itself.
	 */
	public void setVisible(boolean value) {
		this.visible = value;
		hasVisible = true;
	}

	public boolean isVisible(){
		// Reads false until setVisible has been called, even if visible is true.
		return hasVisible ? visible : false;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public TextMessage getInternalMessage() {
		return internalMessage;
	}


	public void setInternalMessage(TextMessage internalMessage) {
		this.internalMessage = internalMessage;
	}

	public static JSONconverter newBuilder(){
    	return new PresenceMessage();
    }

	public boolean hasVisible() {
		return hasVisible;
	}
	
	public boolean hasStatus(){
		return status != null;
	}

	/**
	 * Returns the raw field without checking hasVisible, unlike isVisible.
	 */
	public boolean getVisible() {
		return visible;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
