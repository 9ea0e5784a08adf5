package com.gallerex.android.model.descriptors.wrappers;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.JSON.messages.AbstractMessageLite;

/**
 * Base for the wrappers around a typed message T. Each subclass fixes the type, the byte decoding,
 * and any text, uuid or time it exposes.
 */
abstract public class AbsMessageWrapper<T extends AbstractMessageLite> {
	
	protected T mInternalMessage;
	
	/**
	 * Wraps a raw JSON-encoded message in a decorator that provides access to message attributes
	 * @param rawMessage
	 * @throws Exception if the data was not in a correct format for the specific wrapper 
	 */
	public AbsMessageWrapper(byte[] rawMessage) throws Exception {
		// Only null is rejected here. An empty array is passed on to fromByteArray.
		if (rawMessage == null) {
			throw new IllegalArgumentException("empty data");
		}
		// This runs inside the superclass constructor, before subclass fields are initialized.
		// fromByteArray must therefore rely only on its argument.
		mInternalMessage = fromByteArray(rawMessage);
	}
	
	/**
	 * Initializes the wrapper from the supplied message
	 * @param message
	 */
	public AbsMessageWrapper(T message) {
		set(message);
	}
	
	/**
	 * After construction the wrapped message is never null, because every path goes through this
	 * check or through fromByteArray.
	 */
	public void set(T message) {
		if (message == null) {
			throw new IllegalArgumentException("null message");
		} else {
			mInternalMessage = message;
		}
	}
	
	// The following are defaults, which can be overriden by subclasses
	
	/**
	 * @return the message type
	 */
	public abstract MessageDescriptor.MessageType getType();
	
	/**
	 * @return the wrapped message
	 */
	public T getWrappedMessage() {
		return mInternalMessage;
	}
	
	/**
	 * Returns a new instance created from a cloned message.
	 * @param newUuid
	 * @param creationTime
	 */
	@SuppressWarnings("unchecked")
	public T cloneWrappedMessage(final String newUuid, final long creationTime) {
		// Wrappers that support cloning override this. The base always throws.
		throw new UnsupportedOperationException("Did you mean to override the method in a subclass?");
	}

	/**
	 * @return the message text that is bound to be shown in the notification
	 */
	public String getText() {
		return null;
	}
	
	/**
	 * @return the message text that is bound to be kept on disk (db) for reference
	 */
	public String getSnippetText() {
		return null;
	}
	
	/**
	 * @return the message content that can be indexed by search
	 */
	public String getSearchableContent() {
		return null;
	}
	
	/**
	 * @return whether the message fits the criteria to be serialized in the database
	 */
	public boolean isSerializable() {
		// Both storage and notification depend on a snippet existing, so a subclass changes both
		// by overriding getSnippetText.
		return getSnippetText() != null;
	}
	
	public String getMessageUuid() {
		return null;
	}
	
	public long getCreationTime() {
		return 0;
	}
	
	/**
	 * @return whether the message should be acknowledged (always false for the generic wrapper)
	 */
	public boolean requiresAcknowledgement() {
		return false;
	}
	
	/**
	 * @return whether the message should trigger a notification
	 */
	public boolean triggersNotification() {
		return getSnippetText() != null;
	}
	
    /**
     * @return byte array representation of the message
     */
    public byte[] toByteArray() {
    	final T message = mInternalMessage;    	
    	// getBytes() uses the platform default charset, which is UTF-8 on Android. This matches
    	// the UTF-8 decoding in the subclasses.
    	return message.buildJSONobject(message.getClass()).getBytes();
    }
    
    /**
     * Called just before sending.
     * Can be overriden by a wrapper to clear ephemeral data (such as local file paths etc)
     */
    public void onBeforeSend() {
    }
    
    /**
     * Creates an instance of T from an array of bytes
     * @param rawMessage
     */
    protected abstract T fromByteArray(byte[] rawMessage) throws Exception;
}
