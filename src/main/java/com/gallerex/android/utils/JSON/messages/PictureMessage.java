package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.utils.JSON.JSONconverter;

/**
 * This class is simple picture message transfer object for transform
 * him to Server
 */
public class PictureMessage extends AbstractMessageLite {
	
	/**
	 * internal message (this message doesn't save to soft and doesn't show to user for read)
	 */
	TextMessage internalMessage;
	
    /**
     * the unique id of picture message
     */
	String messageUuid;
	
	/**
	 * The URL of the image
	 */
    String imageUri;
    
    /**
     * local uri of image
     */
    String imageLocalUri;
    
	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}
	
	public TextMessage getInternalMessage() {
		return internalMessage;
	}

	public void setInternalMessage(TextMessage internalMessage) {
		this.internalMessage = internalMessage;
	}

	public String getImageLocalUri() {
		return imageLocalUri;
	}

	public void setImageLocalUri(String imageLocalUri) {
		this.imageLocalUri = imageLocalUri;
	}

	public PictureMessage(){
    	super();
    }
    
    /**
     * Only creationDate and attachments are copied from aml; the uuid and URIs start empty.
     */
    public PictureMessage(AbstractMessageLite aml){
    	super(aml);
    }
	
	/**
	 * this method create Message builder for construct PictureMessage object
	 * @return
	 */
	public static JSONconverter newBuilder(){
    	return new PictureMessage();
    }
	
	/**
	 * this method create Message builder for construct PictureMessage object
	 */
	public static JSONconverter newBuilder(AbstractMessageLite aml){
    	// Same copy rule as the constructor: only creationDate and attachments come from aml.
    	return new PictureMessage(aml);
    }

	/**
	 * imageUri is the web address; imageLocalUri is separate and is not touched here.
	 */
	public void clearImageWebUri() {
		imageUri = null;
	}

	public void clearImageLocalUri() {
		imageLocalUri = null;
	}

	/**
	 * The has-methods test only for null, so an empty string counts as present.
	 */
	public boolean hasImageLocalUri() {
		return imageLocalUri != null;
	}

	public boolean hasImageWebUri() {
		return imageUri != null;
	}

 }
