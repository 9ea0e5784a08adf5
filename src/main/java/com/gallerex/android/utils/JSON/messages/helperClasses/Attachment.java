/*
 * Mutable, JSON-mapped holder for one message attachment. Both builders return it typed as
 * JSONconverter, so callers cast back to Attachment before using the accessors, and serverUri
 * stays null until set, which is what hasServerUri tests.
 */
package com.gallerex.android.utils.JSON.messages.helperClasses;

import com.gallerex.android.utils.JSON.JSONconverter;

/**
 * A file attached to a message: its type and size, the local copy and where the server keeps it.
 */
public class Attachment extends JSONconverter {

	String mimeType;
	String localUri;
	String serverUri;
	/**
	 * An int, so it reads 0 when never set.
	 */
	int size;
	String title;

	public static JSONconverter newBuilder() {
		return new Attachment();
	}

	/**
	 * A copy of every field of other, so the copy can be changed on its own.
	 */
	public static JSONconverter newBuilder(Attachment other) {
		// A shallow copy; Strings are immutable, so the copy shares nothing that can change under
		// it.
		Attachment attachment = new Attachment();
		// other must not be null, since its fields are read directly.
		attachment.mimeType = other.mimeType;
		attachment.localUri = other.localUri;
		attachment.serverUri = other.serverUri;
		attachment.size = other.size;
		attachment.title = other.title;
		return attachment;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getLocalUri() {
		return localUri;
	}

	public void setLocalUri(String localUri) {
		this.localUri = localUri;
	}

	/**
	 * After this getLocalUri returns null, as for a new Attachment.
	 */
	public void clearLocalUri() {
		localUri = null;
	}

	public boolean hasServerUri() {
		return serverUri != null;
	}

	public String getServerUri() {
		return serverUri;
	}

	public void setServerUri(String serverUri) {
		this.serverUri = serverUri;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
