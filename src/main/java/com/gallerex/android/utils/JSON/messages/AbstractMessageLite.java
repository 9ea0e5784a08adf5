package com.gallerex.android.utils.JSON.messages;

import com.gallerex.android.utils.JSON.JSONconverter;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * This class the parent of all message. This class contain message date and contain user attachments
 *
 */
public abstract class AbstractMessageLite extends JSONconverter {
    /*
     * message creation date
     */
	long creationDate = 0;
	
    public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public AbstractMessageLite(){
    	super();
    }
    
    /**
     * constructor for copy parent attributes from other AbstractMessageLite object
     * 
     * @param aml - object from witch we will copy
     */
    public AbstractMessageLite(AbstractMessageLite aml){
    	// The copy gets a list of its own, so changing one message's attachments leaves the other's.
    	creationDate = aml.getCreationDate();
    	attachments = aml.getAttachments() == null ? null : new ArrayList<Attachment>(aml.getAttachments());
    }

    List<Attachment> attachments;
    
    /**
     * get all attachment by user
     * 
     * @return
     */
    public List<Attachment> getAttachments(){
    	// Null until an attachment is added or a list is set. This is the held list, not a copy.
    	return attachments;
    }
    
    /**
     * add one file attachment to message
     * 
     * @param attachment
     */
	public void addAttachment(Attachment attachment) {
		
		if (attachments == null) {
			attachments = new ArrayList<Attachment>();
		}
		
		attachments.add(attachment);
	}
	
	/**
	 * set attachment files
	 * 
	 * @param attachment
	 */
	public void addAllAttachment(List<Attachment> attachment) {
		if (attachments == null) {
			attachments = new ArrayList<Attachment>();
		}
		// Replaces the contents rather than appending. If the argument is the held list itself,
		// clear empties it first and the result is empty.
		attachments.clear();
		attachments.addAll(attachment);
	}
	
	/**
	 * clear all user attachment files
	 */
	public void clearAttachment() {
		if (attachments != null) {
			attachments.clear();
		}
	}

	/**
	 * get user attachment file count
	 * @return
	 */
	public int getAttachmentCount() {
		return attachments == null ? 0 : attachments.size();
	}
	
	/**
	 * replace the whole attachment list
	 * 
	 * @param attachment
	 */
	public void setAttachments(List<Attachment> attachment){
		// Keeps the caller's list by reference, so later adds go into it. Null returns to the
		// no-attachments state.
		attachments = attachment;
	}
	
	/**
	 * set single attachment to specific position in list
	 * 
	 * @param int index
	 * @param Attachment attachment
	 */
	public void setAttachment(int index, Attachment attachment) {
		if (attachments == null) {
			attachments = new ArrayList<Attachment>();
		}
		
		// index must be below the current size. On a freshly created empty list every index throws
		// IndexOutOfBoundsException.
		attachments.set(index, attachment);
	}
	
	/**
	 * Zero marks "no timestamp", so a creation date of exactly 0 reads as absent.
	 */
	public boolean hasTimeStamp(){
		return (getCreationDate() != 0L);
	}
}
