/*
 * PduParser's result for message-type octet 132, holding the headers and the body.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * M-Retrieve.conf PDU.
 */
public class RetrieveConf extends MultimediaMessagePdu {

    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }
}
