/*
 * Controller for regular chats. It blocks sending while airplane mode is on or no network is
 * available, otherwise hands the message to the service, and reports every feature as supported.
 */
package com.gallerex.android.chat.logic.invi;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.ChatFragment;
import com.gallerex.android.chat.logic.AbsChatController;
import com.gallerex.android.model.descriptors.MessageDescriptor;

public class InviChatController extends AbsChatController {

	
	public InviChatController(ChatFragment chatFragment) {
		super(chatFragment);
	}

	@Override
	public PreSendValidationResult getPreSendValidationResult(MessageDescriptor msgDescriptor) {
		InviApplication app = InviApplication.getInstance();
		// Airplane mode is checked first, so when both conditions hold the airplane message is the
		// one shown.
		if(app.isInAirplaneMode()) {
			return PreSendValidationResult.failed(R.string.validation_airplane_mode, R.string.validation_title_invi);
		} else if(!app.isNetworkAvailable()) {
			return PreSendValidationResult.failed(R.string.validation_no_internet, R.string.validation_title_invi);
		}
		
		return PreSendValidationResult.OK;
	}

	@Override
	public void sendMessage(MessageDescriptor msgDescriptor) {
		// getService reaches the service through the fragment, so nothing is sent without one.
		if(getChatFragment() != null) {
			getService().sendMessage(msgDescriptor);
		}
	}

	@Override
	public boolean isFeatureSupported(int feature) {
		return true;
	}
}
