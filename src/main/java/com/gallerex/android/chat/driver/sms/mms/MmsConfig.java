/*
 * Fixed MMS settings read through static getters: each getter returns a compile-time constant, so
 * the transaction-id flag stays false and the image bounds stay 640 by 480 pixels on every run.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * Carrier MMS settings; the defaults of a generic carrier.
 */
public class MmsConfig {
    private static final boolean TRANS_ID_ENABLED = false;
    private static final int MAX_IMAGE_WIDTH = 640;
    private static final int MAX_IMAGE_HEIGHT = 480;

    /** Whether the transaction id is appended to a content location ending in '='. */
    public static boolean getTransIdEnabled() {
        return TRANS_ID_ENABLED;
    }

    public static int getMaxImageWidth() {
        return MAX_IMAGE_WIDTH;
    }

    public static int getMaxImageHeight() {
        return MAX_IMAGE_HEIGHT;
    }
}
