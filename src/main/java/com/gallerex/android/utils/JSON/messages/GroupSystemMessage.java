/*
 * Describes a group membership event (joining, leaving, removal or group deletion) with the acting
 * user, the affected user and the group id, and turns it into a localized chat line. getText
 * passes the stored fields to getMessageTextbyType. That method reads the current user id from
 * Settings and string resources from the InviApplication singleton. So it needs a running
 * application, and type and byUser must be set, since both are read before any branch is taken.
 */
package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.JSONconverter;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;

/**
 * This class is group system message. It describes group membership changes which are shown to user in chat.
 */
public class GroupSystemMessage extends AbstractMessageLite {
	/**
	 * type of system message
	 */
	private MessageDescriptor.MessageType type;
	
	/**
	 * group id on server of this message
	 */
	private String groupId;
	
	/**
	 * user witch do current action
	 */
	private UserDescriptorProto byUser;
	
	/**
	 * user witch affected by current action
	 */
	private UserDescriptorProto memberUser;
	
	public static JSONconverter newBuilder(){
		return new GroupSystemMessage();
	}
	
	
	public MessageDescriptor.MessageType getType() {
		return type;
	}

	public void setType(MessageDescriptor.MessageType type) {
		this.type = type;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public UserDescriptorProto getByUser() {
		return byUser;
	}

	public void setByUser(UserDescriptorProto byUser) {
		this.byUser = byUser;
	}

	public UserDescriptorProto getMemberUser() {
		return memberUser;
	}

	public void setMemberUser(UserDescriptorProto memberUser) {
		this.memberUser = memberUser;
	}

	public String getText(){
		return getMessageTextbyType(type, memberUser, byUser);
	}
	
	/**
	 *  show to user group changing information
	 * @param type
	 * @param member
	 * @param by
	 * @return
	 */
	private String getMessageTextbyType(MessageDescriptor.MessageType type, UserDescriptorProto member, UserDescriptorProto by){

		InviApplication context = InviApplication.getInstance();
		String text = null;
		// isMe compares against the affected member, or against the actor when no member is given;
		// e.g. a join with member null and byUser equal to the current user id (case-insensitive)
		// yields the self-joined text.
		boolean isMe = member == null ? by.getUserName().equalsIgnoreCase(Settings.getUserId()) : member.getUserName().equalsIgnoreCase(Settings.getUserId());
		
		String byName = by.getDisplayName();
		String memberName = member != null ? member.getDisplayName() : null;

		// Types are compared with compareTo == 0, which for an enum holds only for the very same
		// constant.
		if(type.compareTo(MessageDescriptor.MessageType.GroupMemberJoining) == 0){
			
			if(isMe){
				text = context.getResources().getString(R.string.group_self_joined_text);
			}else{
				text = context.getResources().getString(R.string.group_user_joined_text, byName);
			}
			
		}else if(type.compareTo(MessageDescriptor.MessageType.GroupMemberLeaving) == 0){
			
			text = context.getResources().getString(R.string.group_user_left_text, byName);
			
		}else if(type.compareTo(MessageDescriptor.MessageType.GroupMemberRemoval) == 0){
			
			if(isMe){
				
				text = context.getResources().getString(R.string.group_self_removed_text, byName);
				
			}else {
				
				// When someone else is removed, the actor's name is replaced by the localized
				// "you" string if the current user did the removal.
				if(by.getUserName().equalsIgnoreCase(Settings.getUserId())){
					byName = context.getResources().getString(R.string.you);
				}

				text = context.getResources().getString(R.string.group_user_removed_text, memberName, byName);
			}
			
		}else if(type.compareTo(MessageDescriptor.MessageType.GroupRemoval) == 0){
			
			text = context.getResources().getString(R.string.group_removed_text, byName);
			
		}
		
		// A message type that matches no branch leaves text null.
		return text;
	}
}
