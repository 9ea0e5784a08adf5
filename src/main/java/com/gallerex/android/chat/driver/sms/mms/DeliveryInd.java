/*
 * Typed view of a delivery-indication PDU over the inherited mPduHeaders. Each getter and setter
 * pair reads and writes the same header key, so a value set is what the matching getter returns.
 * The public constructor starts from empty headers and stamps the message type. The
 * package-private one wraps given headers without setting a type.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * M-Delivery.ind PDU.
 */
public class DeliveryInd extends GenericPdu {
    
    public DeliveryInd()
            throws InvalidHeaderValueException {
                super();
                // The type is written right after construction, so a new instance is never left
                // untyped.
                setMessageType(134);
            }


    DeliveryInd(PduHeaders headers) {
                // The headers are used as given, so their own message type, if any, stands.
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
     * Get Message-ID value.
     *
     * @return the value
     */
    public String getMessageId() {
        // Unlike the raw byte arrays in SendConf and ReadOrigInd, this converts the text to a
        // String with the platform default charset.
        return new String(mPduHeaders.getTextString(139));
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
     * Get Status value.
     *
     * @return the value
     */
    public int getStatus() {
        return mPduHeaders.getOctet(149);
    }

    /**
     * Set Status value.
     *
     * @param value the value
     * @throws InvalidHeaderValueException if the value is invalid.
     */
    public void setStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 149);
    }

    /**
     * Get To value.
     *
     * @return the value
     */
    public EncodedStringValue[] getTo() {
        // Returns every value stored under the key as an array.
        return mPduHeaders.getEncodedStringValues(151);
    }

    /**
     * Set To value.
     *
     * @param value the value
     */
    public void setTo(EncodedStringValue[] value) {
        // Replaces the whole recipient list in one call, unlike MultimediaMessagePdu.addTo, which
        // appends.
        mPduHeaders.setEncodedStringValues(value, 151);
    }

}
