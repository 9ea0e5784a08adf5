/*
 * Static helpers that return Base64 text of an MD5 digest, an HMAC-SHA1 signature or a plain
 * string. Every path ends in encodeBase64(byte[]), so all results share its single-line form, and
 * strings become bytes as UTF-8 throughout, so results don't depend on the device's default
 * charset.
 */
package com.gallerex.android.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and encodings for request signing. All Base64 output is on one line, without a trailing
 * newline, since it goes into HTTP headers.
 */
public class EncryptionUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String HMAC_ALGORITHM = "HmacSHA1";

    public static String calculateBase64MD5(byte[] data) throws NoSuchAlgorithmException {
        // MD5 gives 16 bytes, so the result is always 24 characters and ends in two '=' padding
        // signs.
        return encodeBase64(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * HMAC-SHA1 of the UTF-8 bytes of data, keyed with the UTF-8 bytes of key.
     */
    public static String calculateBase64HMAC(String key, String data) throws Exception {
        // getInstance and init both throw checked exceptions, which the broad throws clause passes
        // on to the caller.
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(key.getBytes(UTF8), HMAC_ALGORITHM));
        return encodeBase64(mac.doFinal(data.getBytes(UTF8)));
    }

    public static String encodeBase64(String data) {
        return encodeBase64(data.getBytes(UTF8));
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
