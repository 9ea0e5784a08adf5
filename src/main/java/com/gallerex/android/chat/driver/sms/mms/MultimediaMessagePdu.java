/*
 * Base for PDUs that carry a message body as well as headers. The body is kept in its own field
 * rather than in mPduHeaders. The accessors for subject, recipients, priority and date read and
 * write single header keys on the inherited headers.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * Base class for multimedia message PDUs.
 * It has a <code>PduBody</code> inside.
 */
public class MultimediaMessagePdu extends GenericPdu {
    /**
     * The message body.
     */
    private PduBody mMessageBody;

    /**
     * Empty constructor.
     * Construct an empty <code>MultimediaMessagePdu</code>.
     */
    public MultimediaMessagePdu() {
        // Both the headers and the body start empty here. No message type is set.
        super();
    }

    /**
     * Constructor.
     * Construct a <code>MultimediaMessagePdu</code>
     * with a given <code>PduHeaders</code>
     * and a <code>PduBody</code>.
     *
     * @param headers the headers.
     * @param body the body.
     */
    public MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mMessageBody = body;
    }


    /**
     * Constructor.
     * Construct a <code>MultimediaMessagePdu</code>
     * with a given <code>PduHeaders</code>.
     *
     * @param headers the headers.
     */
    MultimediaMessagePdu(PduHeaders headers) {
        // The body stays null. Callers that need one must follow this with setBody.
        super(headers);
    }

    

    /**
     * Get body of the PDU.
     *
     * @return the body.
     */
    public PduBody getBody() {
        return mMessageBody;
    }

    /**
     * Set body of the PDU.
     *
     * @param body the body.
     */
    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    /**
     * Get subject.
     *
     * @return the value.
     */
    public EncodedStringValue getSubject() {
        // A single subject value, in contrast to the array of recipients under key 151.
        return mPduHeaders.getEncodedStringValue(150);
    }

    /**
     * Set subject.
     *
     * @param value the value.
     */
    public void setSubject(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, 150);
    }

    /**
     * Get To value of the PDU.
     *
     * @return the value.
     */
    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    /**
     * Add a "TO" value.
     * @param value the value.
     */
    public void addTo(EncodedStringValue value) {
        // Each call adds one recipient to those already stored. Calling it twice with the same
        // value stores it twice unless PduHeaders prevents that.
        mPduHeaders.appendEncodedStringValue(value, 151);
    }

    /**
     * Get X-Mms-Priority value.
     *
     * @return the value.
     */
    public int getPriority() {
        return mPduHeaders.getOctet(143);
    }

    /**
     * Set X-Mms-Priority value.
     * @param value the value.
     * @throws InvalidHeaderValueException if the value is invalid.
     */
    public void setPriority(int value) throws InvalidHeaderValueException {
        // The octet is forwarded unchanged. Any check on the value belongs to PduHeaders.
        mPduHeaders.setOctet(value, 143);
    }

    /**
     * Get Date value.
     *
     * @return the value.
     */
    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    /**
     * Set Date value.
     * @param value the value.
     */
    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }

}
