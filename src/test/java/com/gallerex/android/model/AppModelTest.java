/*
 * Stores four settings in the default shared preferences, runs AppModel.init and checks the static
 * fields it fills. The black theme gives a black background, "always" turns media links on, an
 * enter key set to send leaves the multi-line input flag clear, SMS receiving is off, and
 * autoSwitchTo3G is false.
 */
package com.gallerex.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.gallerex.android.InviApplication;
import com.gallerex.android.InviTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** AppModel.init turns the stored settings into the fields the app reads. */
@RunWith(InviTestRunner.class)
public class AppModelTest {

	@Test
	public void initReadsTheStoredSettings() {
		InviApplication app = (InviApplication) RuntimeEnvironment.getApplication();
		// commit writes synchronously, so init reads these values.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(Settings.KEY_BLACK_THEME, true)
				.putString(Settings.KEY_SEND_MEDIA_AS_LINKS, "always")
				.putString(Settings.KEY_ENTER_KEY_FUNCTIONALITY, "send")
				.putBoolean(Settings.KEY_RECEIVE_SMS_MESSAGES, false)
				.commit();
		AppModel.init(app);
		assertEquals(Color.BLACK, AppModel.backgroundColor);
		assertTrue(AppModel.sendMediaAsLinks);
		assertEquals(0, AppModel.chatInputTypeFlags & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		assertFalse(AppModel.receiveSmsMessages);
		assertFalse(AppModel.autoSwitchTo3G);
	}
}
