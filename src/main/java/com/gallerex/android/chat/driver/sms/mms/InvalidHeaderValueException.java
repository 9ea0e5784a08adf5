/*
 * Checked exception for header values that are rejected. Because it extends MmsException, a
 * handler for MmsException also catches it.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * Thrown when an invalid header value was set.
 */
public class InvalidHeaderValueException extends MmsException {

	/**
	 * A fixed serial id keeps serialized instances compatible across builds of this class.
	 */
	private static final long serialVersionUID = -2053384496042052262L;

	public InvalidHeaderValueException() {
        super();
    }

    /**
     * Constructs a <code>InvalidHeaderValueException</code> with the
     * specified detail message.
     *
     * @param message the detail message (which is saved for later retrieval
     *        by the <code>getMessage()</code> method)
     */
    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
