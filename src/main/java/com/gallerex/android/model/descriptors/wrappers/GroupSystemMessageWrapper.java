/*
 * Wraps a group system message whose type is held in a field rather than fixed. The byte
 * constructor takes the type from the caller, and the object constructor takes it from the message
 * itself. The message text serves as both notification and snippet text, so the base class treats
 * it as serializable and notifying whenever that text is non-null.
 */
package com.gallerex.android.model.descriptors.wrappers;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.GroupSystemMessage;

public class GroupSystemMessageWrapper extends AbsMessageWrapper<GroupSystemMessage> {

	private MessageDescriptor.MessageType mType;
	
	public GroupSystemMessageWrapper(byte[] rawMessage, MessageDescriptor.MessageType type) throws Exception {
		super(rawMessage);
		
		setType(type);
	}
	
	public GroupSystemMessageWrapper(GroupSystemMessage message) {
		super(message);
		
		setType(message.getType());
	}

	@Override
	protected GroupSystemMessage fromByteArray(byte[] data) throws Exception {
		return GroupSystemMessage.fromJSON(new String(data, "UTF-8"), GroupSystemMessage.class);
	}

	@Override
	public MessageDescriptor.MessageType getType() {
		return mType;
	}

	public void setType(MessageDescriptor.MessageType type) {
		this.mType = type;
	}
	
	@Override
	public String getText() {
		return mInternalMessage.getText();
	}
	
	@Override
	public String getSnippetText() {
		return mInternalMessage.getText();
	}
}
