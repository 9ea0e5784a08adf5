/*
 * Holds one body part as plain fields that PduParser fills and PduComposer reads; PduComposer
 * reads mName and mContentType directly. WELL_KNOWN_TYPES is shared by both classes to map WSP
 * codes to type names.
 */
package com.gallerex.android.chat.driver.sms.mms;

/**
 * One part of an MMS body: its content type, name and data.
 */
public class PduPart {
    /** WSP well-known content types (code, name). */
    static final Object[] WELL_KNOWN_TYPES = {
        0x02, "text/html", 0x03, "text/plain", 0x06, "text/x-vCalendar", 0x07, "text/x-vCard",
        0x0C, "multipart/mixed", 0x0F, "multipart/alternative", 0x1D, "image/gif", 0x1E, "image/jpeg",
        0x20, "image/png", 0x21, "image/vnd.wap.wbmp", 0x23, "application/vnd.wap.multipart.mixed",
        0x26, "application/vnd.wap.multipart.alternative", 0x33, "application/vnd.wap.multipart.related",
        0x3E, "application/vnd.wap.mms-message" };

    /**
     * When not null, PduComposer writes this into the part's Content-Type as a Name parameter.
     */
    String mName;
    String mContentType;
    private byte[] mData;

    public void setName(String name) {
        mName = name;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public String getContentTypeString() {
        return mContentType;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
