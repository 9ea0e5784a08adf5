package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.utils.JSON.JSONconverter;

/**
 * This class is simple text message transfer object for transform him to Server
 */
public class TextMessage extends AbstractMessageLite {
	/**
	 * The text what we send
	 */
    String text;
    
    /**
     * the unique id of text message
     */
    String messageUuid;
    
    public TextMessage(){
    	super();
    }
    
    /**
     * A copy of aml, with its text and uuid when it is a TextMessage.
     */
    public TextMessage(AbstractMessageLite aml){
    	super(aml);
    	if (aml instanceof TextMessage) {
    		text = ((TextMessage) aml).text;
    		messageUuid = ((TextMessage) aml).messageUuid;
    	}
    }


	/**
	 * Returned as JSONconverter, so callers cast to TextMessage before setting text.
	 */
	public static JSONconverter newBuilder(){
    	return new TextMessage();
    }

	/**
	 * this method create Message builder for construct TextMessage object
	 */
	public static JSONconverter newBuilder(AbstractMessageLite aml){
    	return new TextMessage(aml);
    }
	
	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
