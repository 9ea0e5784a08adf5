package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.utils.JSON.JSONconverter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class for message what invi client sat to server for mark messages "read"
 *
 */
public class MessageReadMessage extends AbstractMessageLite {
	
    /**
     * messages uuids what waiting for mark read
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

	public MessageReadMessage(){
    	super();
    }
    
	/**
	 * Returned as JSONconverter, so callers cast to MessageReadMessage before adding uuids.
	 */
	public static JSONconverter newBuilder(){
    	return new MessageReadMessage();
    }

    /**
     * add single message uuid to list
     * @param messageUuid
     */
    public void addMessageUuid(String messageUuid){
    	
    	// The list stays null until the first uuid, so Gson omits messageUuids when none were
    	// added.
    	if(messageUuids == null){
    		messageUuids = new ArrayList<String>();
    	}
    	
    	messageUuids.add(messageUuid);
    }
    
    /**
     * this method get count of all messages in waiting list
     * 
     * @return int - messages count
     */
    public int getMessageUuidCount(){
        return messageUuids == null ? 0 : messageUuids.size();
    }

    /**
     * get uuid by position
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
