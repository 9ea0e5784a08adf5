package com.gallerex.android.chat.logic.sms;

import com.gallerex.android.chat.ChatFragment;
import com.gallerex.android.chat.logic.AbsChatController;
import com.gallerex.android.model.descriptors.MessageDescriptor;

/**
 * Controller for SMS channels: sends through the service, which hands the message to the SMS
 * driver. SMS carries no presence, so presence and the status bar are unsupported.
 */
public class SmsChatController extends AbsChatController {

	public SmsChatController(ChatFragment chatFragment) {
		super(chatFragment);
	}

	@Override
	public PreSendValidationResult getPreSendValidationResult(MessageDescriptor msgDescriptor) {
		return PreSendValidationResult.OK;
	}

	@Override
	public void sendMessage(MessageDescriptor msgDescriptor) {
		if (getChatFragment() != null) {
			getService().sendMessage(msgDescriptor);
		}
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		switch (feature) {
		case ChatFeature.PRESENCE:
		case ChatFeature.STATUS_BAR:
			return false;
		}

		return true;
	}
}
