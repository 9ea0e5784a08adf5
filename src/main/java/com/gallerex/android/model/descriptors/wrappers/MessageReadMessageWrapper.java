/*
 * Wraps a one-to-one read receipt, decoded from UTF-8 JSON bytes or supplied as an object, and
 * exposes a fixed type and the message's creation date. It has no text or snippet overrides, so
 * the base class reports it as neither serializable nor notification-triggering.
 */
package com.gallerex.android.model.descriptors.wrappers;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.MessageReadMessage;

public class MessageReadMessageWrapper extends AbsMessageWrapper<MessageReadMessage> {
	
	public MessageReadMessageWrapper(byte[] rawMessage) throws Exception {
		super(rawMessage);
	}
	
	public MessageReadMessageWrapper(MessageReadMessage message) {
		super(message);
	}

	@Override
	protected MessageReadMessage fromByteArray(byte[] data) throws Exception {
		return MessageReadMessage.fromJSON(new String(data, "UTF-8"), MessageReadMessage.class);
	}

	@Override
	public MessageDescriptor.MessageType getType() {
		return MessageDescriptor.MessageType.ReadOneToOneMessage;
	}
	
	@Override
	public long getCreationTime() {
		return mInternalMessage.getCreationDate();
	}
}
