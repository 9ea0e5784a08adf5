/*
 * An outgoing request that PduComposer serializes; the public constructor presets type 128, the
 * version and a fresh transaction id.
 */
package com.gallerex.android.chat.driver.sms.mms;

import java.nio.charset.StandardCharsets;

/**
 * M-Send.req PDU.
 */
public class SendReq extends MultimediaMessagePdu {

    public SendReq() throws InvalidHeaderValueException {
        super();
        setMessageType(128);
        // X-Mms-MMS-Version 1.2
        mPduHeaders.setOctet(0x92, 141);
        // The transaction id is "T" plus the current time in hex, so 255 ms gives "Tff".
        mPduHeaders.setTextString(("T" + Long.toHexString(System.currentTimeMillis())).getBytes(StandardCharsets.US_ASCII), 152);
    }

    SendReq(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    /** X-Mms-Expiry (0x88), relative, in seconds. */
    public void setExpiry(long value) {
        mPduHeaders.setLongInteger(value, 136);
    }
}
