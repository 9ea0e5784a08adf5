package com.gallerex.android.chat.driver.sms.mms;

/**
 * Base of all MMS PDUs: holds the header fields.
 */
public class GenericPdu {
    protected PduHeaders mPduHeaders;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    /** X-Mms-Message-Type (0x8C). */
    public int getMessageType() {
        return mPduHeaders.getOctet(140);
    }

    public void setMessageType(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 140);
    }

    /** From (0x89). */
    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(137);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, 137);
    }
}
