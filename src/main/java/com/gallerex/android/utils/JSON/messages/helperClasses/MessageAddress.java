package com.gallerex.android.utils.JSON.messages.helperClasses;

import com.gallerex.android.utils.JSON.JSONconverter;
import com.gallerex.android.utils.JSON.thread.GroupDescriptorProto;
import com.gallerex.android.utils.JSON.thread.ThreadId;
import com.gallerex.android.utils.JSON.user.UserId;

import java.util.ArrayList;
import java.util.List;

/**
 * This class describe to server to who its need to send message. Also this object may cary necessary additional information.
 *
 */
public class MessageAddress extends JSONconverter {

    List<UserId> userIdList;  // message address
    
    String messageAddress; //message internal address
    
    /**
     * Public, so it can be set directly as well as through setThread.
     */
    public ThreadId thread;  // message thread
    
    GroupDescriptorProto group = null; // group where we must send message
 
    public String getMessageAddress() {
		return messageAddress;
	}

	public void setMessageAddress(String messageAddress) {
		this.messageAddress = messageAddress;
	}
    
    public UserId getUser(int num) {
    	// Returns null for an index past the end instead of throwing.
    	return userIdList != null && userIdList.size() > num ? userIdList.get(num) : null;
	}

	public ThreadId getThread() {
		return thread;
	}

	public void setThread(ThreadId thread) {
		this.thread = thread;
	}

	public GroupDescriptorProto getGroup() {
		return group;
	}

	public void setGroup(GroupDescriptorProto group) {
		this.group = group;
	}

	/**
	 * create MessageAddress builder
	 * @return
	 */
	public static JSONconverter newBuilder(){
    	return new MessageAddress();
    }

	public MessageAddress(){
    	super();
    }
	
	/**
	 * add user to adresses list
	 * @param user
	 */
    public void addUser(UserId user){
    	// userIdList stays null until the first user, so getUserList can return null.
    	if(userIdList == null){
    		userIdList = new ArrayList<UserId>();
    	}
    	
    	userIdList.add(user);
    }

	public boolean hasGroup() {
		return group != null;
	}

	public boolean hasThread() {
		return thread != null;
	}

	public int getUserCount() {
		return userIdList == null ? 0 : userIdList.size();
	}

	/**
	 * This is the held list or null, not a copy.
	 */
	public List<UserId> getUserList() {
		return userIdList;
	}
    
}
