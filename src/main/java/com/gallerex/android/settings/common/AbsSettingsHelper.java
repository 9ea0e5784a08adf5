/*
 * Abstract base that lets preference-screen logic run the same way inside either a
 * PreferenceFragment or a PreferenceActivity, by sending every host call through
 * ISettingsProvider. Subclasses implement init, which the constructor calls, to add preference XML
 * and attach listeners by key. Change events are accepted at once and posted to a Handler, so
 * onPostPreferenceChange runs in a later message after the framework has stored the new value.
 * Summary helpers read the displayed value from EditTextPreference and ListPreference only.
 */
package com.gallerex.android.settings.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.utils.Logger;

public abstract class AbsSettingsHelper implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * The calls the helper needs from its host; the two adapters below forward each one unchanged
	 * to the wrapped fragment or activity.
	 */
	public static interface ISettingsProvider {
		void addPreferencesFromResource(int preferencesResId);

		Preference findPreference(CharSequence key);

		Activity getActivity();

		void startActivityForResult(Intent intent, int requestCode);
	}

	public static class FragmentSettingsProvider implements ISettingsProvider {

		private PreferenceFragment mFragment;

		public FragmentSettingsProvider(PreferenceFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public Preference findPreference(CharSequence key) {
			return mFragment.findPreference(key);
		}

		@Override
		public void addPreferencesFromResource(int preferencesResId) {
			mFragment.addPreferencesFromResource(preferencesResId);
		}

		@Override
		public Activity getActivity() {
			return mFragment.getActivity();
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			mFragment.startActivityForResult(intent, requestCode);
		}
	};

	public static class ActivitySettingsProvider implements ISettingsProvider {

		private PreferenceActivity mActivity;

		public ActivitySettingsProvider(PreferenceActivity activity) {
			mActivity = activity;
		}

		@Override
		public Preference findPreference(CharSequence key) {
			return mActivity.findPreference(key);
		}

		@Override
		public void addPreferencesFromResource(int preferencesResId) {
			mActivity.addPreferencesFromResource(preferencesResId);
		}

		@Override
		public Activity getActivity() {
			return mActivity;
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			mActivity.startActivityForResult(intent, requestCode);
		}
	};

	protected ISettingsProvider mSettings;

	protected Handler mHandler;

	public AbsSettingsHelper(ISettingsProvider settings) {
		mSettings = settings;
		// new Handler() binds to the constructing thread's Looper, so the helper must be built on
		// a thread that has one. init runs inside this base constructor, before any subclass field
		// initializers have run, so init must not rely on them.
		mHandler = new Handler();
		init();
	}

	protected abstract void init();

	protected Preference findPreference(CharSequence key) {
		return mSettings.findPreference(key);
	}

	public Activity getActivity() {
		return mSettings.getActivity();
	}

	/**
	 * Shows the preference's current text or list entry as its summary, or the not_set string when
	 * that value is null or empty; the key must name an EditTextPreference or ListPreference, or
	 * getPreferenceValue throws.
	 */
	protected void initSummary(CharSequence key) {
		Preference preference = findPreference(key);

		String value = getPreferenceValue(preference);

		if (TextUtils.isEmpty(value)) {
			value = InviApplication.getInstance().getString(R.string.not_set);
		}
		preference.setSummary(value);
	}

	protected String getPreferenceValue(Preference preference) {
		String value;

		if (preference instanceof EditTextPreference) {
			EditTextPreference editPreference = (EditTextPreference) preference;
			value = editPreference.getText();
		} else if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			CharSequence entry = listPreference.getEntry();
			// getEntry returns null when the stored value matches no entry; mapping that to ""
			// makes initSummary fall back to not_set.
			value = entry != null ? entry.toString() : "";
		} else {
			throw new UnsupportedOperationException();
		}

		return value;
	}

	/**
	 * Marked final so subclasses cannot bypass the deferral. It always returns true, so every
	 * change is accepted and persisted; the subclass hook runs in a later Handler message, and
	 * exceptions from it are logged, not propagated.
	 */
	@Override
	public final boolean onPreferenceChange(final Preference preference,
			final Object newValue) {
		try {
			final String key = preference.getKey();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						onPostPreferenceChange(key, newValue, preference);
					} catch (Exception e) {
						Logger.e(getClass().getName(), e);
					}
				}
			});
		} catch (Exception e) {
			Logger.e(getClass().getName(), e);
		}

		return true;
	};

	protected abstract void onPostPreferenceChange(String key, Object newValue,
			Preference preference);

	public void startActivityForResult(Intent intent, int requestCode) {
		mSettings.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public abstract void onDestroy();

	public void addPreferencesFromResource(int preferencesResId) {
		mSettings.addPreferencesFromResource(preferencesResId);
	}

	/**
	 * Each key must resolve to an existing preference in the loaded XML, so call this after
	 * addPreferencesFromResource.
	 */
	public void addPreferenceChangeListener(String... keys) {
		for (String key : keys) {
			findPreference(key).setOnPreferenceChangeListener(this);
		}
	}

	public void addPreferenceClickListener(String... keys) {
		for (String key : keys) {
			findPreference(key).setOnPreferenceClickListener(this);
		}
	}

	/**
	 * Returning false leaves the click unconsumed, so the framework's default handling still runs
	 * unless a subclass overrides this.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

}
