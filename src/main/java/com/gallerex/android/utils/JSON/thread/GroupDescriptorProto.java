/*
 * Plain JSON-mapped holder for a group's uuid and name with a getter and setter for each;
 * newBuilder returns an empty instance typed as JSONconverter, so callers cast it back.
 */
package com.gallerex.android.utils.JSON.thread;

import com.gallerex.android.utils.JSON.JSONconverter;

/**
 * Transfer form of GroupDescriptor: the group's uuid and name.
 */
public class GroupDescriptorProto extends JSONconverter {

	String uuid;
	String name;

	public static JSONconverter newBuilder() {
		return new GroupDescriptorProto();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
