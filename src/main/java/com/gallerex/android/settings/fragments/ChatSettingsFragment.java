/*
 * Fragment form of the chat settings screen. It creates a ChatSettingsHelper over a
 * fragment-backed provider in onCreate and tells the helper to clean up in onDestroy.
 */
package com.gallerex.android.settings.fragments;

import android.os.Bundle;

import com.gallerex.android.settings.common.AbsSettingsHelper;
import com.gallerex.android.settings.common.ChatSettingsHelper;

public class ChatSettingsFragment extends AbsSettingsFragment {

	private ChatSettingsHelper mChatSettingsHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChatSettingsHelper = new ChatSettingsHelper(new AbsSettingsHelper.FragmentSettingsProvider(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mChatSettingsHelper.onDestroy();
	}
}
