package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.utils.JSON.JSONconverter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class for message what sand from invi client, when invi server or client receive system message what we are sat to him
 *
 */
public class AckReceivedMessage extends AbstractMessageLite {
	
    /**
     * uuids from system messages what we are received
     */
    List<String> messageUuids;
    
    /**
     * internal message (this message doesn't save to soft and doesn't show to user for read)
     */
    TextMessage internalMessage;
 
    
    public TextMessage getInternalMessage() {
		return internalMessage;
	}

	public void setInternalMessage(TextMessage internalMessage) {
		this.internalMessage = internalMessage;
	}

    public AckReceivedMessage(){
    	super();
    }
    
	/**
	 * this method create Message builder for construct AckReceivedMessage object
	 * @return
	 */
	public static JSONconverter newBuilder(){
    	// Returned as JSONconverter, so callers cast to AckReceivedMessage before adding uuids.
    	return new AckReceivedMessage();
    }

	/**
	 * add message uuid to uuids list
	 * @param messageUuid
	 */
    public void addMessageUuid(String messageUuid){
    	
    	// The list stays null until the first uuid, so an ack with no uuids is serialized without
    	// messageUuids.
    	if(messageUuids == null){
    		messageUuids = new ArrayList<String>();
    	}
    	
    	messageUuids.add(messageUuid);
    }

    /**
     * get count of uuids
     * @return
     */
    public int getMessageUuidCount(){
    	return messageUuids == null ? 0 : messageUuids.size();
    }

    /**
     * get specific indexed uuid
     * 
     * @param i
     * @return
     */
	public String getMessageUuid(int i) {
		
		// An index past the end yields null instead of throwing. A negative i still reaches get
		// and throws.
		if(messageUuids != null && messageUuids.size() > i){
			return messageUuids.get(i);
		}
		
		return null;
	}
    
}
