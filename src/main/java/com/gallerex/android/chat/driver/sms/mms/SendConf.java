/*
 * Typed view of a send-confirmation PDU over the inherited mPduHeaders. It exposes the message id,
 * response status and transaction id, each read and written through one header key. The public
 * constructor stamps the message type; the package-private one takes existing headers unchanged.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * M-Send.conf PDU.
 */
public class SendConf extends GenericPdu {
    
    public SendConf()
            throws InvalidHeaderValueException {
                super();
                setMessageType(129);
            }


    SendConf(PduHeaders headers) {
                super(headers);
            }


    /**
     * Get Message-ID value.
     *
     * @return the value
     */
    public byte[] getMessageId() {
        // Returns raw bytes, which may differ from the sent message's own identifiers.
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
     * Get Response-Status value.
     *
     * @return the value
     */
    public int getResponseStatus() {
        return mPduHeaders.getOctet(146);
    }

    /**
     * Set Response-Status value.
     *
     * @param value the value
     * @throws InvalidHeaderValueException if the value is invalid.
     */
    public void setResponseStatus(int value) throws InvalidHeaderValueException {
        // The status is stored as a single octet.
        mPduHeaders.setOctet(value, 146);
    }

    /**
     * Get Transaction-Id value.
     *
     * @return the value
     */
    public byte[] getTransactionId() {
        // The transaction id shares the text-string storage used by the message id, under its own
        // key, 152.
        return mPduHeaders.getTextString(152);
    }

    /**
     * Set Transaction-Id value.
     *
     * @param value the value
     */
    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, 152);
    }

}
