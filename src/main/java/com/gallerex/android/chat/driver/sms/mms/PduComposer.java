/*
 * Serializes a SendReq into a byte array: make writes the header fields in a fixed order, each as
 * its code followed by an encoded value, and then the multipart body. The private writers each
 * emit one WSP encoding into a ByteArrayOutputStream, matching what PduParser reads back. Most
 * absent fields are skipped by testing the PduHeaders sentinels, 0 for octets and -1 for long
 * integers.
 */
package com.gallerex.android.chat.driver.sms.mms;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an M-Send.req as a binary MMS PDU (OMA MMS encapsulation over WAP WSP encoding).
 */
public class PduComposer {
    private final SendReq mPdu;

    public PduComposer(Context context, SendReq pdu) {
        mPdu = pdu;
    }

    /**
     * Content-Type must be the last header, since the body starts straight after it.
     */
    public byte[] make() {
        PduHeaders headers = mPdu.mPduHeaders;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Message-Type, Transaction-Id and MMS-Version come first, in this order
        writeOctet(out, headers, 140);
        out.write(152);
        writeText(out, headers.getTextString(152));
        writeOctet(out, headers, 141);
        if (headers.getLongInteger(133) != -1) {
            out.write(133);
            writeLongInteger(out, headers.getLongInteger(133));
        }
        // From: the MMSC inserts the sender's address
        out.write(137);
        // Only the token 0x81 is written, not Address-present (0x80), so no address follows.
        writeValue(out, new byte[] { (byte) 0x81 });
        EncodedStringValue[] to = mPdu.getTo();
        for (int i = 0; to != null && i < to.length; i++) {
            String address = to[i].getString();
            // A bare number gets the PLMN type, so "12345" becomes "12345/TYPE=PLMN"; an e-mail
            // address or an address that already has a type is sent unchanged.
            if (address.indexOf('@') < 0 && !address.contains("/TYPE=")) {
                address += "/TYPE=PLMN";
            }
            out.write(151);
            writeText(out, address.getBytes(StandardCharsets.UTF_8));
        }
        if (headers.getLongInteger(136) != -1) {
            // X-Mms-Expiry: Value-length Relative-token Delta-seconds-value
            ByteArrayOutputStream expiry = new ByteArrayOutputStream();
            expiry.write(0x81);
            writeLongInteger(expiry, headers.getLongInteger(136));
            out.write(136);
            writeValue(out, expiry.toByteArray());
        }
        writeOctet(out, headers, 143);
        out.write(132);
        writeContentType(out, "application/vnd.wap.multipart.mixed", null);

        PduBody body = mPdu.getBody();
        // Writes the part count, then for each part its header length, data length, headers and
        // data, the layout that readBody expects.
        writeUintvar(out, body.getPartsNum());
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            ByteArrayOutputStream partHeaders = new ByteArrayOutputStream();
            writeContentType(partHeaders, part.mContentType, part.mName);
            writeUintvar(out, partHeaders.size());
            writeUintvar(out, part.getData().length);
            out.write(partHeaders.toByteArray(), 0, partHeaders.size());
            out.write(part.getData(), 0, part.getData().length);
        }
        return out.toByteArray();
    }

    private static void writeOctet(ByteArrayOutputStream out, PduHeaders headers, int field) {
        if (headers.getOctet(field) != 0) {
            out.write(field);
            out.write(headers.getOctet(field));
        }
    }

    /**
     * Seven bits per octet, most significant first, with the high bit set on all but the last
     * octet; for example, 300 stops the scan at shift 7 and writes 0x82 0x2C, and 0 writes 0x00.
     */
    private static void writeUintvar(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    /**
     * Value-length prefix: a length below 31 takes one octet, otherwise 31 followed by a uintvar;
     * for example, 40 bytes are prefixed 0x1F 0x28.
     */
    private static void writeValue(ByteArrayOutputStream out, byte[] value) {
        if (value.length < 31) {
            out.write(value.length);
        } else {
            out.write(31);
            writeUintvar(out, value.length);
        }
        out.write(value, 0, value.length);
    }

    /**
     * A short length followed by big-endian bytes, using the fewest octets up to 8; for example,
     * 300 writes 0x02 0x01 0x2C and 0 writes 0x01 0x00.
     */
    private static void writeLongInteger(ByteArrayOutputStream out, long value) {
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        out.write(length);
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    /**
     * Null-terminated; a quote octet 127 goes first when the first byte has its high bit set, so
     * the text is not read as a short integer.
     */
    private static void writeText(ByteArrayOutputStream out, byte[] text) {
        if (text.length > 0 && (text[0] & 0x80) != 0) {
            out.write(127);
        }
        out.write(text, 0, text.length);
        out.write(0);
    }

    /** A well-known type as Short-integer, else as text; with a name, in the general form with a Name parameter. */
    private static void writeContentType(ByteArrayOutputStream out, String type, String name) {
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        int code = -1;
        for (int i = 0; i < PduPart.WELL_KNOWN_TYPES.length; i += 2) {
            if (PduPart.WELL_KNOWN_TYPES[i + 1].equals(type)) {
                code = (Integer) PduPart.WELL_KNOWN_TYPES[i];
            }
        }
        if (code >= 0) {
            media.write(0x80 | code);
        } else {
            writeText(media, type.getBytes(StandardCharsets.US_ASCII));
        }
        if (name == null) {
            out.write(media.toByteArray(), 0, media.size());
        } else {
            media.write(0x85);
            writeText(media, name.getBytes(StandardCharsets.UTF_8));
            writeValue(out, media.toByteArray());
        }
    }
}
