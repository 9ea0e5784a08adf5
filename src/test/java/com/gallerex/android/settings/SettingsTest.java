package com.gallerex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.gallerex.android.Host;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.settings.compat.SettingsActivityCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J59: the preference screens. */
@RunWith(com.gallerex.android.InviTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/** Taps the preference as the screen's list does. */
	private static void tap(PreferenceActivity screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
			if (root.getRootAdapter().getItem(i) == screen.findPreference(key)) {
				root.onItemClick(null, null, i, 0);
				Host.settle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** Picks the entry of the open list dialog. */
	private static void pick(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
		Host.settle();
	}

	@Test
	public void explore() throws Exception {
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivityCompat.class).setup().get();
		assertTrue(AppModel.screenOnPopups);
		tap(settings, "screenOnPopups");
		assertFalse(AppModel.screenOnPopups);
		tap(settings, "swipeLeftAction");
		pick(1);
		System.out.println(AppModel.inboxSwipeLeftAction + " " + settings.findPreference("swipeLeftAction").getSummary());
		tap(settings, "blackTheme");
		Intent restart = shadowOf(settings).getNextStartedActivity();
		System.out.println(restart + " " + settings.isFinishing());
	}
}
