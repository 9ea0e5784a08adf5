package com.gallerex.android.chat.actions;

/**
 * Interface for message action handling
 *
 */

public interface IMessageActionHandler {
	/** 
  	 * Called when message action is clicked
	 * @param action Action ID
	 */
	public boolean onMessageActionClicked(int action);
}
