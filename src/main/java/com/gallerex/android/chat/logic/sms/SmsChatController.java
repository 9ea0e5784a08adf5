/*
 * Everything except sending comes from InviServerChatController; sendMessage passes the descriptor
 * to the service only while getChatFragment() is non-null, and otherwise returns without sending
 * or reporting anything.
 */
package com.gallerex.android.chat.logic.sms;

import com.gallerex.android.chat.ChatFragment;
import com.gallerex.android.chat.logic.invi.InviServerChatController;
import com.gallerex.android.model.descriptors.MessageDescriptor;

/**
 * Controller for SMS channels: sends through the service, which hands the message to the SMS
 * driver. Like the server channel, SMS carries no presence and no status bar.
 */
public class SmsChatController extends InviServerChatController {

	public SmsChatController(ChatFragment chatFragment) {
		super(chatFragment);
	}

	@Override
	public void sendMessage(MessageDescriptor msgDescriptor) {
		if (getChatFragment() != null) {
			getService().sendMessage(msgDescriptor);
		}
	}
}
