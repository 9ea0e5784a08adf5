/*
 * A read and write view over the headers of an M-Notification.ind, which PduParser builds when the
 * message-type octet is 130; each accessor works on one field of the shared PduHeaders by its
 * code.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * M-Notification.ind PDU.
 */
public class NotificationInd extends GenericPdu {

    NotificationInd(PduHeaders headers) {
        super(headers);
    }

    /** X-Mms-Content-Location (0x83). */
    public byte[] getContentLocation() {
        // Null when the notification had no content location, since getTextString returns the raw
        // map value.
        return mPduHeaders.getTextString(131);
    }

    public void setContentLocation(byte[] value) {
        mPduHeaders.setTextString(value, 131);
    }

    /** X-Mms-Transaction-Id (0x98). */
    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(152);
    }

    /** Subject (0x96). */
    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(150);
    }

    /** X-Mms-Message-Size (0x8E). */
    public long getMessageSize() {
        // Returns -1 when the size header is absent, which is the absent value of getLongInteger.
        return mPduHeaders.getLongInteger(142);
    }
}
