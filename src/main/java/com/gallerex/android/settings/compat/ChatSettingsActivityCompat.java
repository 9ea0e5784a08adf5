/*
 * Activity form of the chat settings screen. It creates a ChatSettingsHelper over an
 * activity-backed provider after the base theming and setup, and releases the helper in onDestroy.
 */
package com.gallerex.android.settings.compat;

import android.os.Bundle;

import com.gallerex.android.settings.common.AbsSettingsHelper;
import com.gallerex.android.settings.common.ChatSettingsHelper;

public class ChatSettingsActivityCompat extends AbsSettingsActivityCompat {

	private ChatSettingsHelper mChatSettingsHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChatSettingsHelper = new ChatSettingsHelper(new AbsSettingsHelper.ActivitySettingsProvider(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is created only in onCreate, so this relies on onCreate having run first.
		mChatSettingsHelper.onDestroy();
	}
}
