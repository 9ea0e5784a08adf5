/*
 * Backs the chat settings screen. init loads the chat preference XML and listens on four keys.
 * Each change is copied into SmileyParser or AppModel, and the enter-key item's summary is kept
 * showing the label of its selected entry.
 */
package com.gallerex.android.settings.common;

import android.preference.ListPreference;
import android.preference.Preference;

import com.gallerex.android.R;
import com.gallerex.android.model.AppModel;
import com.gallerex.textstyle.SmileyParser;

public class ChatSettingsHelper extends AbsSettingsHelper {

	public ChatSettingsHelper(ISettingsProvider settings) {
		super(settings);
	}

	@Override
	protected void init() {
		addPreferencesFromResource(R.xml.chat_settings);
		addPreferenceChangeListener("showEmoticons", "enterKeyFunctionality", "chatVibrationEnabled", "chatVisibilityEnabled");
		updateEnterKeySummary();
	}

	@Override
	public void onDestroy() {

	}

	public void updateEnterKeySummary() {
		final ListPreference enterKeyPreference = (ListPreference) findPreference("enterKeyFunctionality");
		// getEntry returns the display label of the current value, not the stored value itself.
		enterKeyPreference.setSummary(enterKeyPreference.getEntry());
	}

	@Override
	public void onPostPreferenceChange(String key, Object newValue, Preference preference) {
		if ("showEmoticons".equals(key)) {
			SmileyParser.getInstance().setEnabled((Boolean) newValue);
		} else if ("chatVisibilityEnabled".equals(key)) {
			// The value is unboxed, so a null newValue would throw here.
			AppModel.chatVisibilityEnabled = ((Boolean) newValue).booleanValue();
		} else if ("chatVibrationEnabled".equals(key)) {
			AppModel.chatVibrationEnabled = ((Boolean) newValue).booleanValue();
		} else if ("enterKeyFunctionality".equals(key)) {
			AppModel.setEnterKeyFunctionality((String) newValue);
			// The summary is refreshed after the model is updated.
			updateEnterKeySummary();
		}
	}

}
