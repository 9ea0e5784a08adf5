/*
 * Supplies a static factory returning a new, otherwise empty TypeGroupServerRequestProto typed as
 * JSONconverter.
 */
package com.gallerex.android.utils.JSON.thread;

import com.gallerex.android.utils.JSON.JSONconverter;

public class TypeGroupServerRequestProto extends JSONconverter {
	public static JSONconverter newBuilder()
	{		
		TypeGroupServerRequestProto builder = new TypeGroupServerRequestProto();
		return builder;
	}
}
