/*
 * Wraps a text message with optional attachments, decoded from UTF-8 JSON or supplied as an
 * object. Its text serves as notification, snippet and search content, and the message requires
 * acknowledgement. setUuid and setAttachment build a new TextMessage from the current one and
 * install it with set. onBeforeSend, which runs just before sending, rebuilds the attachment list
 * with each local URI cleared.
 */
package com.gallerex.android.model.descriptors.wrappers;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.TextMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;

import java.util.ArrayList;
import java.util.List;

public class TextMessageWrapper extends AbsMessageWrapper<TextMessage> {
	
	public TextMessageWrapper(byte[] rawMessage) throws Exception {
		super(rawMessage);
	}
	
	public TextMessageWrapper(TextMessage message) {
		super(message);
	}

	@Override
	protected TextMessage fromByteArray(byte[] data) throws Exception {
		return TextMessage.fromJSON(new String(data, "UTF-8"), TextMessage.class);
	}
	
	@Override
	public boolean requiresAcknowledgement() {
		return true;
	}
	
	@Override
	public TextMessage cloneWrappedMessage(final String newUuid, final long creationTime) {
		// The result is returned, not installed, so the wrapper keeps its original uuid and
		// creation date. Attachments and text are copied across explicitly.
		TextMessage tm = (TextMessage) TextMessage.newBuilder(mInternalMessage);
		
		tm.setMessageUuid(newUuid);
		tm.setCreationDate(creationTime);
		tm.setAttachments(((TextMessage)mInternalMessage).getAttachments());
		tm.setText(mInternalMessage.getText());
		
		return tm;
	}
	
	public void setUuid(final String newUuid) {
		TextMessage tm = (TextMessage) TextMessage.newBuilder(mInternalMessage);
		
		tm.setMessageUuid(newUuid);
		
		set(tm);
	}
	
	public void setAttachment(int index, final Attachment attachment) {
		TextMessage tm = (TextMessage) TextMessage.newBuilder(mInternalMessage);
		
		tm.setAttachment(index, attachment);
		
		set(tm);
	}
	
	public List<Attachment> getAttachments() {
		// Returns null, not an empty list, when there are no attachments, which lets onBeforeSend
		// skip the rebuild.
		return mInternalMessage.getAttachmentCount() > 0 ? ((TextMessage)mInternalMessage).getAttachments() : null;
	}
	
	@Override
	public String getMessageUuid() {
		return mInternalMessage.getMessageUuid();
	}
	
	@Override
	public String getText() {
		return mInternalMessage.getText();
	}

	@Override
	public String getSnippetText() {
		return mInternalMessage.getText();
	}

	@Override
	public String getSearchableContent() {
		return mInternalMessage.getText();
	}
	
	@Override
	public long getCreationTime() {
		return mInternalMessage.getCreationDate();
	}
	
	@Override
	public MessageDescriptor.MessageType getType() {
		return MessageDescriptor.MessageType.TEXT;
	}
	
	@Override
	public void onBeforeSend() {
		super.onBeforeSend();
		
		// Clear attachment content (local files-paths)
		
		List<Attachment> attchments = getAttachments();
		
		// Example: a message with two attachments yields two rebuilt copies without a local URI.
		// The old list is cleared before they are added, so they replace the originals rather than
		// append to them.
		if (attchments != null) {
			final int numAttachments = attchments.size();
			
			List<Attachment> newAttachments = new ArrayList<Attachment>(numAttachments);
			
			for (Attachment a : attchments) {
				Attachment attachment = (Attachment)Attachment.newBuilder(a);
				attachment.clearLocalUri();
				newAttachments.add(attachment);
			}
			
			TextMessage tm = (TextMessage) TextMessage.newBuilder(mInternalMessage);
			tm.clearAttachment();
			tm.addAllAttachment(newAttachments);
			
			set(tm);
		}
	}
}
