/*
 * Wraps a received-acknowledgement message, decoding it from UTF-8 JSON bytes or taking an
 * existing object, and reports its type and creation date. It keeps the base defaults of null text
 * and snippet, so isSerializable and triggersNotification both return false.
 */
package com.gallerex.android.model.descriptors.wrappers;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.AckReceivedMessage;

public class AckReceivedMessageWrapper extends AbsMessageWrapper<AckReceivedMessage> {
	
	public AckReceivedMessageWrapper(byte[] rawMessage) throws Exception {
		super(rawMessage);
	}
	
	public AckReceivedMessageWrapper(AckReceivedMessage message) {
		super(message);
	}

	@Override
	public MessageDescriptor.MessageType getType() {
		return MessageDescriptor.MessageType.ACK_RECEIVED;
	}

	@Override
	protected AckReceivedMessage fromByteArray(byte[] data) throws Exception {
		return AckReceivedMessage.fromJSON(new String(data, "UTF-8"), AckReceivedMessage.class);
	}

	@Override
	public long getCreationTime() {
		return mInternalMessage.getCreationDate();
	}
}
