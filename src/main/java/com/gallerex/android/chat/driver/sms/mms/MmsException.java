/*
 * Checked exception for MMS failures, built with or without a message, so callers must catch or
 * declare it.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * Failure while handling an MMS.
 */
public class MmsException extends Exception {

    private static final long serialVersionUID = 2587391453614085331L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }
}
