/*
 * Read-only data holder: type and messageAddress are package-private with getters only, so they
 * are filled by deserialisation or by code in this package.
 */
package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.utils.JSON.messages.helperClasses.MessageAddress;
import com.gallerex.android.utils.JSON.messages.helperClasses.Type;

/**
 * A system notice of the given type about the users or group in its address.
 */
public class SystemMessage extends AbstractMessageLite {

	Type type;

	MessageAddress messageAddress;

	public Type getType() {
		return type;
	}

	public MessageAddress getMessageAddress() {
		return messageAddress;
	}
}
