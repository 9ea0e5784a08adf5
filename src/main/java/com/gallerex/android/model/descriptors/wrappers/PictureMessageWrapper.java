/*
 * Wraps a picture message. It decodes from UTF-8 JSON, exposes the uuid, creation date and local
 * image URI, and uses fixed resource strings as notification and snippet text, so the base class
 * treats every picture as serializable and notifying. Each mutation builds a PictureMessage from
 * the current one with newBuilder and installs it with set, replacing mInternalMessage.
 * onBeforeSend, which runs just before sending, narrows the message to its image URIs and uuid.
 */
package com.gallerex.android.model.descriptors.wrappers;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.PictureMessage;
import com.gallerex.android.utils.Logger;

public class PictureMessageWrapper extends AbsMessageWrapper<PictureMessage> {

	private static final String TAG = "PictureMessageWrapper";
	
	public PictureMessageWrapper(PictureMessage message) {
		super(message);
	}
	
	private void verifyInternalMessage() {
		PictureMessage m = mInternalMessage;
		
		if (m.getImageUri() == null || m.getImageUri().length() == 0) {
			Logger.e(TAG, "Missing imageUri");
		}
		
		if (m.getImageLocalUri() == null || m.getImageLocalUri().length() == 0) {
			Logger.e(TAG, "Missing imageLocalUri");
		}
	}
	
	public PictureMessageWrapper(byte[] rawMessage) throws Exception {
		super(rawMessage);
	}
	
	public String getLocalFileUri() {
		// Returns null rather than an empty value when no local URI is set on the message.
		return mInternalMessage.hasImageLocalUri() ? mInternalMessage.getImageLocalUri() : null;
	}
	
	@Override
	public String getText() {
		return InviApplication.getInstance().getString(R.string.sent_you_a_photo);
	}

	@Override
	protected PictureMessage fromByteArray(byte[] data) throws Exception {
		return PictureMessage.fromJSON(new String(data, "UTF-8"), PictureMessage.class);
	}

	@Override
	public String getMessageUuid() {
		return mInternalMessage.getMessageUuid();
	}
	
	@Override
	public boolean requiresAcknowledgement() {
		return true;
	}

	@Override
	public MessageDescriptor.MessageType getType() {
		return MessageDescriptor.MessageType.PICTURE;
	}
	
	@Override
	public long getCreationTime() {
		return mInternalMessage.getCreationDate();
	}
	
	@Override
	public String getSnippetText() {
		return InviApplication.getInstance().getResources().getString(R.string.photo_messgae);
	}
	
	public void setPictureLocalUri(final String localUri) {
		Logger.d(TAG, "setPictureLocalUri: " + localUri);
		
		if (localUri == null) {
			PictureMessage pm = (PictureMessage) PictureMessage.newBuilder(mInternalMessage);
			pm.clearImageLocalUri();
			set(pm);
		} else {
			PictureMessage pm = (PictureMessage) PictureMessage.newBuilder(mInternalMessage);
			pm.setImageLocalUri(localUri);
			set(pm);
		}
	}
	
	public void setPictureWebUri(final String webUri) {
		Logger.d(TAG, "setPictureWebUri: " + webUri);
		
		if (webUri == null) {
			PictureMessage pm = (PictureMessage) PictureMessage.newBuilder(mInternalMessage);
			pm.clearImageWebUri();
			set(pm);
		} else {
			PictureMessage pm = (PictureMessage) PictureMessage.newBuilder(mInternalMessage);
			pm.setImageUri(webUri);
			set(pm);
		}
	}
	
	@Override
	public PictureMessage cloneWrappedMessage(final String newUuid, final long creationTime) {
		// Copies the local and web image URIs explicitly and stamps the new uuid and creation
		// time. The wrapper's own message is left unchanged, because the result is returned rather
		// than passed to set.
		PictureMessage pm = (PictureMessage) PictureMessage.newBuilder(mInternalMessage);
		pm.setMessageUuid(newUuid);
		pm.setImageLocalUri(mInternalMessage.getImageLocalUri());
		pm.setImageUri(mInternalMessage.getImageUri());
		pm.setCreationDate(creationTime);
		return pm;
	}
	
	@Override
	public void onBeforeSend() {
		super.onBeforeSend();
		
		// Starts from an empty builder instead of the current message, so every other field,
		// including the creation date, is dropped from what gets sent.
		PictureMessage pm = (PictureMessage) PictureMessage.newBuilder();
		
		// Keep only the image uris and the message uuid
		pm.setImageUri(mInternalMessage.getImageUri());
		pm.setImageLocalUri(mInternalMessage.getImageLocalUri());
		pm.setMessageUuid(mInternalMessage.getMessageUuid());
		
		set(pm);
	}
}
