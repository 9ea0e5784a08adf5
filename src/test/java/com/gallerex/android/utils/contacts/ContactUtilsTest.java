package com.gallerex.android.utils.contacts;

import static org.junit.Assert.assertEquals;

import com.gallerex.android.InviTestRunner;
import com.gallerex.android.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Phone numbers are normalized against the user's region before they reach the server. */
@RunWith(InviTestRunner.class)
public class ContactUtilsTest {

	@Test
	public void numbersAreNormalizedForTheUsersRegion() {
		Settings.setUserLocale("GB");
		assertEquals("447400123456", ContactUtils.normalizePhoneNumber("07400 123456"));
		assertEquals("447400123456", ContactUtils.normalizePhoneNumber("+44 7400 123456"));
		// valid elsewhere only: the digits as typed
		assertEquals("16502530000", ContactUtils.normalizePhoneNumber("+1 650-253-0000"));
		// not a number at all: returned unchanged
		assertEquals("call me", ContactUtils.normalizePhoneNumber("call me"));
	}
}
