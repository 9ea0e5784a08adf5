/*
 * JSON-mapped wrapper around one uuid; newBuilder returns an empty instance typed as
 * JSONconverter.
 */
package com.gallerex.android.utils.JSON.thread;

import com.gallerex.android.utils.JSON.JSONconverter;

public class ThreadId extends JSONconverter {

	String uuid;

	public static JSONconverter newBuilder() {
		return new ThreadId();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
