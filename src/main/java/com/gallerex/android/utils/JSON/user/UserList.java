/*
 * Holds a list of user descriptors with a running count. It serializes their phone numbers and
 * e-mails into a JSON array string. It also rebuilds a subset of users from a JSON object whose
 * keys are indices into another list. addUser, setUserList and copyRelevantUsers keep userCount
 * equal to the list size, while setUserCount sets it independently.
 */
package com.gallerex.android.utils.JSON.user;

import android.util.Log;

import com.gallerex.android.utils.JSON.JSONconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserList extends JSONconverter {
	 List<UserDescriptorProto> userList;
	 
	 int userCount = 0;
	 
	 public int getUserCount() {
		return userCount;
	}
	
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public List<UserDescriptorProto> getUserList() {
		return userList;
	}
	
	public void setUserList(List<UserDescriptorProto> userList) {
		// A null argument is ignored, leaving the previous list and count unchanged.
		if(userList != null)
		{
			this.userList = userList;
			this.userCount = this.userList.size();
		}
	}

	public static JSONconverter newBuilder()
	{		
		UserList builder = new UserList();
		return builder;
	}
		
	public void addUser(UserDescriptorProto user)
	{
		// Creates the list lazily on the first add; the count restarts at zero with it.
		if(this.userList == null)
		{
			userList = new ArrayList<UserDescriptorProto>();
			this.userCount = 0;
		}

		userList.add(user);
		this.userCount++;
	}
	
	public String buildJSONobject() {
		JSONArray jArray = new JSONArray();
		// A null or empty list yields the string "[]".
		if(userList == null || userList.size() == 0)
		{
			return jArray.toString();
		}
		// Users without phone number and e-mail are skipped and counted in j.
		int i; 
		int j = 0;
		for (i = 0; i < userList.size(); i++) {
			JSONObject internalJsonObject;
			boolean empty = true;
			try {
				internalJsonObject = new JSONObject();
				UserDescriptorProto user = userList.get(i);
				if(user.getPhoneNumber() != null && user.getPhoneNumber().length() > 0)
				{
					internalJsonObject.put("phoneNumber", user.getPhoneNumber());
					empty = false;
				}
				if(user.getEmail() != null && user.getEmail().length() > 0)
				{
					internalJsonObject.put("email", user.getEmail());
					empty = false;
				}
				// Example: users {phone "123", email ""} and {phone null, email null} give
				// [{"phoneNumber":"123"}] with j = 1 and i = 2.
				if(empty == false)
				{
					jArray.put(internalJsonObject);
				}
				else
				{
					j++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 			
			
		}
		Log.d("JSON", "Empty users = "+j);
		Log.d("JSON", "Total users = "+i);
		return jArray.toString();
	}
	
	/**
	 * Builds this list from the users of uList whose indices are the keys of jObject.
	 * The integer value of each key is stored as the user's name.
	 * @param uList - source user list
	 * @param jObject - object keyed by user index
	 */
	
	public void copyRelevantUsers(UserList uList, JSONObject jObject)
	{
		   // The selected users are the same objects held in uList, so the userName set below also
		   // shows there.
		   List<UserDescriptorProto> inList = uList.getUserList();
	       this.userList =  new ArrayList<UserDescriptorProto>();
	       this.userCount = 0;
		   // Search for user id's
	       JSONArray jArray = jObject.names();
	       for(int i = 0; jArray != null && i < jArray.length(); i++)
	       {
	    	   try {
				String key = jArray.get(i).toString();			
				// Only JSONException is caught, so a non-numeric key or an index outside inList
				// ends the method with an exception.
				int userNum = Integer.valueOf(key);
				UserDescriptorProto newUser = inList.get(userNum);
				// Example: {"2": 7} adds inList's user at index 2 with userName "7".
				newUser.userName = String.valueOf(jObject.getInt(key));
				Log.d("JSON", "User found = "+newUser.getPhoneNumber());
				this.userList.add(newUser);
				this.userCount++;
	    	   } catch (JSONException e) {
					e.printStackTrace();
				} 
	       }
	}
}
