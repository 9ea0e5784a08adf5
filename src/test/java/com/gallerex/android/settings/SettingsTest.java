/*
 * Robolectric tests of the app and chat preference screens. Helpers open a screen directly or
 * through the main screen's menu, tap a preference by finding its position in the root adapter and
 * calling onItemClick as the list would, and pick an entry of the list dialog that opened. Each
 * test then reads the AppModel fields, preference summaries, started intents and toasts the change
 * produced.
 */
package com.gallerex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.gallerex.android.Host;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.activities.AbsSettingsActivity;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.settings.compat.ChatSettingsActivityCompat;
import com.gallerex.android.settings.compat.SettingsActivityCompat;
import com.gallerex.android.settings.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The app and chat preference screens, opened from the hub's action bar. */
@RunWith(com.gallerex.android.InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	private static PreferenceActivity open(Class<? extends PreferenceActivity> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** The app settings screen, opened from the hub's action bar. */
	private static PreferenceActivity fromHub(MainNavigationActivity hub) {
		// Menu item 2 starts the settings screen; the intent's target is checked before the screen
		// is built from it.
		shadowOf(hub).clickMenuItem(2);
		Intent next = shadowOf(hub).getNextStartedActivity();
		assertEquals(SettingsActivityCompat.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivityCompat.class, next).setup().get();
	}

	/** Taps the preference as the screen's list does. */
	private static void tap(PreferenceActivity screen, String key) {
		tap(screen.getPreferenceScreen(), key);
	}

	private static void tap(PreferenceScreen root, String key) {
		for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
			// Positions are matched by identity with the found preference; a key that isn't listed
			// fails with the key as the message.
			if (root.getRootAdapter().getItem(i) == root.findPreference(key)) {
				root.onItemClick(null, null, i, 0);
				Host.settle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** Picks an entry of the list dialog the last tap opened. */
	private static void pick(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, 0);
		Host.settle();
	}

	/** The text of the app's last toast (its own layout). */
	private static String toast() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		// The text is read from the toast's own layout by its text id; no toast gives null.
		return toast == null ? null : ((android.widget.TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void changesReachTheModelAndTheBlackThemeRestartsTheScreens() throws Exception {
		Host.signIn("+447700900001", "Ann", "Smith");
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		ActivityController<MainNavigationActivity> inbox = Robolectric.buildActivity(MainNavigationActivity.class).setup();
		PreferenceActivity settings = fromHub(inbox.get());
		// The inbox is stopped before the theme changes, so resuming it later shows whether it
		// restarts.
		inbox.pause().stop();
		// Tapping the checkbox toggles it, turning screenOnPopups off.
		tap(settings, "screenOnPopups");
		assertFalse(AppModel.screenOnPopups);
		tap(settings, "swipeRightAction");
		// Entry 2 of the swipe list stores "mute" and shows "Mute" as the summary.
		pick(2);
		assertEquals("mute", AppModel.inboxSwipeRightAction);
		assertEquals("Mute", settings.findPreference("swipeRightAction").getSummary());

		tap(settings, "blackTheme");
		assertEquals(Color.BLACK, AppModel.backgroundColor);
		// The black theme finishes the settings screen and starts it again with the black theme.
		assertTrue(settings.isFinishing());
		Intent again = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingsActivityCompat.class.getName(), again.getComponent().getClassName());
		PreferenceActivity black = Robolectric.buildActivity(SettingsActivityCompat.class, again).setup().get();
		assertEquals(R.style.Theme_Black_NoActionBar, (int) shadowOf(black).callGetThemeResId());

		inbox.start().resume();
		// Resuming the inbox finishes it, starts the main screen again and clears
		// RESTART_REQUIRED.
		assertTrue(inbox.get().isFinishing());
		assertEquals(MainNavigationActivity.class.getName(), shadowOf(inbox.get()).getNextStartedActivity().getComponent().getClassName());
		assertFalse(MainNavigationActivity.RESTART_REQUIRED);
	}

	@Test
	public void clearingACacheDeletesItsFilesAndToastsTheKilobytes() throws Exception {
		PreferenceActivity settings = open(SettingsActivityCompat.class);
		for (String folder : new String[] {Const.Folders.PREVIEWS, Const.Folders.USER_COVER_PHOTOS}) {
			for (String name : new String[] {"a", "b"}) {
				// Each folder gets two 3000-byte files, 6000 bytes per folder.
				try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
					out.write(new byte[3000]);
				}
			}
		}
		tap(settings, "clearChatPreviewsCache");
		assertTrue(Host.waitFor(() -> new File(Const.Folders.PREVIEWS).list().length == 0, 5000));
		Host.settle();
		// The 6000 bytes freed from the previews folder show as 5 KB, 6000 / 1024 rounded down,
		// and the preference stays enabled for a second tap.
		assertEquals("5 KB freed", toast());
		assertTrue(settings.findPreference("clearChatPreviewsCache").isEnabled());

		tap(settings, "clearChatPreviewsCache");
		// A second clear of the now-empty folder toasts the empty-folder message instead of a
		// size.
		assertTrue(Host.waitFor(() -> Host.app().getString(R.string.cache_folder_empty).equals(toast()), 5000));
		tap(settings, "clearCoverPhotosCache");
		assertTrue(Host.waitFor(() -> new File(Const.Folders.USER_COVER_PHOTOS).list().length == 0, 5000));
	}

	@Test
	public void chatSettingsOpenFromTheAppSettingsAndReachTheModel() throws Exception {
		Host.signIn("+447700900001", "Ann", "Smith");
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		PreferenceActivity settings = fromHub(Robolectric.buildActivity(MainNavigationActivity.class).setup().get());
		tap(settings, "chatSettings");
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChatSettingsActivityCompat.class.getName(), next.getComponent().getClassName());
		PreferenceActivity chat = Robolectric.buildActivity(ChatSettingsActivityCompat.class, next).setup().get();
		tap(chat, "enterKeyFunctionality");
		// Entry 0 makes Enter send, clearing the multi-line input flag and showing "Send" as the
		// summary.
		pick(0);
		assertEquals(0, AppModel.chatInputTypeFlags & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		assertEquals("Send", chat.findPreference("enterKeyFunctionality").getSummary());
		tap(chat, "chatVisibilityEnabled");
		assertFalse(AppModel.chatVisibilityEnabled);
	}

	/** A settings activity on AbsSettingsActivity, as a subclass would host the fragment. */
	public static class FragmentHost extends AbsSettingsActivity {
		/**
		 * Hands AbsSettingsActivity a SettingsFragment, which the test then finds in
		 * fragment_container.
		 */
		@Override
		protected android.app.Fragment createSettingsFragment() {
			return new SettingsFragment();
		}
	}

	@Test
	public void theFragmentHostCarriesTheSameScreen() {
		FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) host.getFragmentManager().findFragmentById(R.id.fragment_container);
		// Tapping the SMS preference in the fragment turns receiving SMS off, and its chat
		// settings entry starts the chat settings screen.
		tap(fragment.getPreferenceScreen(), "receiveSmsMessages");
		assertFalse(AppModel.receiveSmsMessages);
		tap(fragment.getPreferenceScreen(), "chatSettings");
		assertEquals(ChatSettingsActivityCompat.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
