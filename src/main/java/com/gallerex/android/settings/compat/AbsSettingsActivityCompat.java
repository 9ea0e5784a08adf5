/*
 * Base for the settings screens shown as a standalone activity. It applies the light or dark
 * no-action-bar theme from Settings before super.onCreate, so the theme is in place before any
 * preference view is built.
 */
package com.gallerex.android.settings.compat;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.gallerex.android.R;
import com.gallerex.android.model.Settings;

public abstract class AbsSettingsActivityCompat extends PreferenceActivity {

	private final static String TAG = AbsSettingsActivityCompat.class.getSimpleName();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.isWhiteTheme() ? R.style.Theme_Default_NoActionBar : R.style.Theme_Black_NoActionBar);

		super.onCreate(savedInstanceState);
	}
}
