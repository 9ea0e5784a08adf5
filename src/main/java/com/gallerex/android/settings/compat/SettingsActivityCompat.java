/*
 * Activity form of the app settings screen. It delegates to an AppSettingsHelper wrapped around an
 * activity-backed provider. The helper is created after the themed base setup, is told about
 * onDestroy, and receives every activity result after the framework's own handling.
 */
package com.gallerex.android.settings.compat;

import android.content.Intent;
import android.os.Bundle;

import com.gallerex.android.settings.common.AbsSettingsHelper;
import com.gallerex.android.settings.common.AppSettingsHelper;

public class SettingsActivityCompat extends AbsSettingsActivityCompat {

	private AppSettingsHelper mAppSettingsHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppSettingsHelper = new AppSettingsHelper(new AbsSettingsHelper.ActivitySettingsProvider(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mAppSettingsHelper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on without filtering by request code, so the helper must ignore codes
		// it did not start.
		mAppSettingsHelper.onActivityResult(requestCode, resultCode, data);
	}
}
