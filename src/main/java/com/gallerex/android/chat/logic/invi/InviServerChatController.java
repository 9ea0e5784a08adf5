/*
 * Controller for server chats: every message passes validation, sendMessage does nothing, and
 * presence and the status bar are turned off while other features stay on.
 */
package com.gallerex.android.chat.logic.invi;

import com.gallerex.android.chat.ChatFragment;
import com.gallerex.android.chat.logic.AbsChatController;
import com.gallerex.android.model.descriptors.MessageDescriptor;

public class InviServerChatController extends AbsChatController {

	
	public InviServerChatController(ChatFragment chatFragment) {
		super(chatFragment);
	}

	@Override
	public PreSendValidationResult getPreSendValidationResult(
			MessageDescriptor msgDescriptor) {
		return PreSendValidationResult.OK;
	}

	@Override
	public void sendMessage(MessageDescriptor msgDescriptor) {
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		// Feature values not listed here fall through to true.
		switch (feature) {
		case ChatFeature.PRESENCE:
		case ChatFeature.STATUS_BAR:
			return false;
		}
		
		return true;
	}
}
