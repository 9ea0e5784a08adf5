/*
 * A process-wide singleton: the first call creates the instance and later calls return that same
 * one, and synchronization stops two concurrent first calls from creating two.
 */
package com.gallerex.android.chat.driver.sms.mms;

import android.content.Context;

/**
 * Keeps MMS PDUs for the application; one instance per process.
 */
public class PduPersister {
    private static PduPersister sPersister;

    public static synchronized PduPersister getPduPersister(Context context) {
        if (sPersister == null) {
            sPersister = new PduPersister();
        }
        return sPersister;
    }
}
