package com.gallerex.android.utils;

import static org.junit.Assert.assertEquals;

import com.gallerex.android.InviTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The digests that sign every request to the app's server. */
@RunWith(InviTestRunner.class)
public class EncryptionUtilsTest {

	@Test
	public void signatureDigestsAreBase64OnOneLine() throws Exception {
		assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=",
				EncryptionUtils.calculateBase64HMAC("key", "The quick brown fox jumps over the lazy dog"));
		assertEquals("1B2M2Y8AsgTpgAmY7PhCfg==", EncryptionUtils.calculateBase64MD5(new byte[0]));
	}
}
