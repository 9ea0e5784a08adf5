/*
 * Wraps a presence message, decoded from UTF-8 JSON bytes or supplied directly, and exposes its
 * Status and a fixed PRESENCE type. Uuid, creation time and text come from the base defaults
 * (null, 0 and null), so it is never serialized, never notifies and needs no acknowledgement.
 */
package com.gallerex.android.model.descriptors.wrappers;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.PresenceMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.Status;

public class PresenceMessageWrapper extends AbsMessageWrapper<PresenceMessage> {
	
	public PresenceMessageWrapper(byte[] rawMessage) throws Exception {
		super(rawMessage);
	}
	
	public PresenceMessageWrapper(PresenceMessage message) {
		super(message);
	}

	@Override
	protected PresenceMessage fromByteArray(byte[] data) throws Exception {
		return PresenceMessage.fromJSON(new String(data, "UTF-8"), PresenceMessage.class);
	}

	public Status getStatus() {
		return mInternalMessage.getStatus();
	}
	
	@Override
	public MessageDescriptor.MessageType getType() {
		return MessageDescriptor.MessageType.PRESENCE;
	}
}
