/*
 * Base class for chat controllers. It keeps the ChatFragment passed to the constructor and reaches
 * both the context and the service through it. The context comes from the fragment's activity and
 * the service from its service activity. The menu is allowed unless a subclass overrides it.
 */
package com.gallerex.android.chat.logic;

import android.content.Context;

import com.gallerex.android.chat.ChatFragment;
import com.gallerex.android.service.InviService;

public abstract class AbsChatController implements IChatController {

	
	private ChatFragment mChatFragment;

	
	public AbsChatController(ChatFragment chatFragment) {
		mChatFragment = chatFragment;
	}
	
	
	protected ChatFragment getChatFragment() {
		return mChatFragment;
	}
	
	protected Context getContext() {
		return mChatFragment.getActivity();
	}
	
	protected InviService getService() {
		return mChatFragment.getServiceActivity().getService();
	}
	
	@Override
	public boolean isMenuAllowed() {
		return true;
	}
}
