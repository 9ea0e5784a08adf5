/*
 * Typed view of a read-originator indication PDU over the inherited mPduHeaders. It exposes date,
 * sender, message id, read status and recipients, each as one header key. The public constructor
 * stamps the message type on empty headers; the package-private one wraps headers as given.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * M-Read-Orig.ind PDU.
 */
public class ReadOrigInd extends GenericPdu {
    
    public ReadOrigInd()
            throws InvalidHeaderValueException {
                super();
                setMessageType(136);
            }


    ReadOrigInd(PduHeaders headers) {
                super(headers);
            }


    /**
     * Get Date value.
     *
     * @return the value
     */
    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    /**
     * Set Date value.
     *
     * @param value the value
     */
    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }

    /**
     * Get From value.
     *
     * @return the value
     */
    @Override
    public EncodedStringValue getFrom() {
        // Overrides the inherited From accessors so that both read and write key 137 directly on
        // mPduHeaders.
        return mPduHeaders.getEncodedStringValue(137);
    }

    /**
     * Set From value.
     *
     * @param value the value
     */
    @Override
    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, 137);
    }

    /**
     * Get Message-ID value.
     *
     * @return the value
     */
    public byte[] getMessageId() {
        // Returns the raw bytes without converting them to a String.
        return mPduHeaders.getTextString(139);
    }

    /**
     * Set Message-ID value.
     *
     * @param value the value
     */
    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    /**
     * Get Read-Status value.
     *
     * @return the value
     */
    public int getReadStatus() {
        return mPduHeaders.getOctet(155);
    }

    /**
     * Set Read-Status value.
     *
     * @param value the value
     * @throws InvalidHeaderValueException if the value is invalid.
     */
    public void setReadStatus(int value) throws InvalidHeaderValueException {
        // The read status is stored as a single octet under key 155.
        mPduHeaders.setOctet(value, 155);
    }

    /**
     * Get To value.
     *
     * @return the value
     */
    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    /**
     * Set To value.
     *
     * @param value the value
     */
    public void setTo(EncodedStringValue[] value) {
        // Replaces all recipients at once rather than appending to them.
        mPduHeaders.setEncodedStringValues(value, 151);
    }

}
