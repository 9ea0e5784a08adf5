/*
 * Shared base type for the fragment-hosted settings screens.
 */
package com.gallerex.android.settings.fragments;

import android.preference.PreferenceFragment;

public abstract class AbsSettingsFragment extends PreferenceFragment {

}
