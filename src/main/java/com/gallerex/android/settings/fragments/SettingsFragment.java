/*
 * Fragment form of the app settings screen. It builds an AppSettingsHelper over a fragment-backed
 * provider in onCreate, frees it in onDestroy, and passes it every activity result.
 */
package com.gallerex.android.settings.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.gallerex.android.settings.common.AbsSettingsHelper;
import com.gallerex.android.settings.common.AppSettingsHelper;

public class SettingsFragment extends AbsSettingsFragment {

    private AppSettingsHelper mAppSettingsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppSettingsHelper = new AppSettingsHelper(new AbsSettingsHelper.FragmentSettingsProvider(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAppSettingsHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the helper after the fragment's own handling, whatever its request
        // code.
        mAppSettingsHelper.onActivityResult(requestCode, resultCode, data);
    }
}
