/*
 * Holds a group request for the server: a request Type, a group descriptor and participants,
 * serialized with Gson through the inherited buildJSONobject. newBuilder returns an empty instance
 * typed as JSONconverter, so callers cast it.
 */
package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.utils.JSON.JSONconverter;
import com.gallerex.android.utils.JSON.messages.helperClasses.Type;
import com.gallerex.android.utils.JSON.thread.GroupDescriptorProto;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;

import java.util.ArrayList;
import java.util.List;

public class GroupServerRequestProto extends AbstractMessageLite {
	
	List<UserDescriptorProto> usersList;
	
	GroupDescriptorProto group;
	
	Type type;

    public void addParticipant(UserDescriptorProto user) {
    	
    	// Made lazily on first add; until then usersList stays null and Gson leaves it out.
    	if(usersList == null){
    		usersList = new ArrayList<UserDescriptorProto>();
    	}
    	
    	usersList.add(user);
    }
	
	public GroupServerRequestProto(){
		super();
	}
	
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public GroupDescriptorProto getGroup() {
		return group;
	}

	public void setGroup(GroupDescriptorProto group) {
		this.group = group;
	}
	
	public static JSONconverter newBuilder(){
		return new GroupServerRequestProto();
	}

}
