/*
 * Decodes an MMS PDU byte array into a typed PDU. parse reads header fields through one cursor,
 * mPos, which every helper advances, and each field code picks the helper that matches its value
 * encoding. Content-Type is the last header: readBody consumes the rest of the array and moves the
 * cursor to the end, which stops the loop. The message-type octet then chooses the PDU class, and
 * any exception on malformed or truncated input is logged and gives null.
 */
package com.gallerex.android.chat.driver.sms.mms;

import java.util.Arrays;

import com.gallerex.android.utils.Logger;

/**
 * Parses a binary MMS PDU (OMA MMS encapsulation over WAP WSP encoding).
 */
public class PduParser {
    private static final String TAG = "PduParser";

    private final byte[] mData;
    /**
     * The cursor into mData, shared by all read helpers; each helper consumes bytes by advancing
     * it.
     */
    private int mPos;

    public PduParser(byte[] pduDataStream) {
        mData = pduDataStream;
    }

    /**
     * @return the PDU, or null if the data is not a PDU of a supported message type
     */
    public GenericPdu parse() {
        try {
            PduHeaders headers = new PduHeaders();
            PduBody body = null;
            while (mPos < mData.length) {
                int field = next();
                if (field < 0x80) {
                    // Application-header: Token-text Text-string
                    mPos--;
                    readText();
                    readText();
                    continue;
                }
                switch (field) {
                case 132: // Content-Type, the last header; the body follows
                    body = readBody(readContentType());
                    break;
                case 133: // Date
                case 142: // X-Mms-Message-Size
                    headers.setLongInteger(readLongInteger(), field);
                    break;
                case 131: // X-Mms-Content-Location
                case 139: // Message-ID
                case 152: // X-Mms-Transaction-Id
                    headers.setTextString(readText(), field);
                    break;
                case 137: { // From: Value-length (Address-present-token Encoded-string-value | Insert-address-token)
                    // The end offset is saved so the cursor lands after the value whether or not
                    // an address was present.
                    int end = readValueLength() + mPos;
                    if (next() == 0x80) {
                        headers.setEncodedStringValue(readAddress(), field);
                    }
                    mPos = end;
                    break;
                }
                case 129: // Bcc
                case 130: // Cc
                case 151: // To
                    headers.appendEncodedStringValue(readAddress(), field);
                    break;
                case 147: // X-Mms-Response-Text
                case 150: // Subject
                case 154: // X-Mms-Retrieve-Text
                    headers.setEncodedStringValue(readEncodedString(), field);
                    break;
                default:
                    // Unlisted fields with a high-bit byte are stored as octets; anything else is
                    // skipped by its own encoding so that later fields stay aligned.
                    if (peek() >= 0x80) {
                        headers.setOctet(next(), field);
                    } else {
                        skipValue();
                    }
                }
            }
            // The message-type octet is 0 when absent, which falls to default and returns null.
            switch (headers.getOctet(140)) {
            case 128: return new SendReq(headers, body);
            case 129: return new SendConf(headers);
            case 130: return new NotificationInd(headers);
            case 132: return new RetrieveConf(headers, body);
            case 134: return new DeliveryInd(headers);
            case 136: return new ReadOrigInd(headers);
            default: return null;
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    private int peek() {
        return mData[mPos] & 0xFF;
    }

    private int next() {
        return mData[mPos++] & 0xFF;
    }

    /**
     * Reads big-endian 7-bit groups until an octet without the high bit; for example, 0x82 0x2C
     * gives 2 << 7 | 44 = 300.
     */
    private int readUintvar() {
        int value = 0;
        int b;
        do {
            b = next();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Value-length: Short-length (0-30) | Length-quote (31) Uintvar. */
    private int readValueLength() {
        int b = next();
        // Octets above 31 are not a length, and the exception makes parse return null.
        if (b > 31) {
            throw new IllegalArgumentException("Bad value length " + b);
        }
        return b == 31 ? readUintvar() : b;
    }

    /** Long-integer: Short-length Multi-octet-integer. */
    private long readLongInteger() {
        // For example, 0x02 0x01 0x2C reads two octets, giving 1 << 8 | 44 = 300.
        int length = next();
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | next();
        }
        return value;
    }

    /** Integer-value: Short-integer | Long-integer. */
    private long readInteger() {
        // A high-bit octet is a short integer with that bit cleared, so 0x9E gives 30.
        return peek() >= 0x80 ? next() & 0x7F : readLongInteger();
    }

    /** Text-string: [Quote] *TEXT End-of-string. */
    private byte[] readText() {
        if (peek() == 127) {
            mPos++;
        }
        int start = mPos;
        // Runs to the 0 terminator; the returned copy leaves it out, and the post-increment skips
        // it.
        while (mData[mPos] != 0) {
            mPos++;
        }
        return Arrays.copyOfRange(mData, start, mPos++);
    }

    /** Encoded-string-value: Text-string | Value-length Char-set Text-string. */
    private EncodedStringValue readEncodedString() {
        // A first byte above 31 means plain text, taken as UTF-8; otherwise a length, a charset
        // and the text follow, and the cursor jumps to the saved end past any extra bytes.
        if (peek() > 31) {
            return new EncodedStringValue(EncodedStringValue.UTF_8, readText());
        }
        int end = readValueLength() + mPos;
        int charset = (int) readInteger();
        EncodedStringValue value = new EncodedStringValue(charset, readText());
        mPos = end;
        return value;
    }

    /** An address without its "/TYPE=" qualifier. */
    private EncodedStringValue readAddress() {
        EncodedStringValue value = readEncodedString();
        String address = value.getString();
        int typeIndex = address.indexOf("/TYPE=");
        // For example, "12345/TYPE=PLMN" becomes "12345", undoing what PduComposer appends.
        return typeIndex < 0 ? value : new EncodedStringValue(address.substring(0, typeIndex));
    }

    /** Skips a value: Short-integer | Value-length data | Text-string. */
    private void skipValue() {
        int b = peek();
        if (b >= 0x80) {
            mPos++;
        } else if (b <= 31) {
            int length = readValueLength();
            mPos += length;
        } else {
            readText();
        }
    }

    /** Content-type-value: Constrained-media | Value-length Media-type *(Parameter); parameters are skipped. */
    private String readContentType() {
        int end = -1;
        // Only the general form has a value length; its end offset lets the parameters be skipped
        // in one jump.
        if (peek() <= 31) {
            end = readValueLength() + mPos;
        }
        String type;
        // A byte from 32 to 127, including the quote 127, starts a text media type; otherwise it
        // is a well-known code, and an unknown code leaves the type null.
        if (peek() > 31 && peek() < 0x80) {
            type = new String(readText());
        } else {
            type = null;
            int code = (int) readInteger();
            for (int i = 0; i < PduPart.WELL_KNOWN_TYPES.length; i += 2) {
                if (PduPart.WELL_KNOWN_TYPES[i].equals(code)) {
                    type = (String) PduPart.WELL_KNOWN_TYPES[i + 1];
                }
            }
        }
        if (end >= 0) {
            mPos = end;
        }
        return type;
    }

    /** A multipart body (nEntries, then HeadersLen DataLen ContentType Headers Data each), or a single part. */
    private PduBody readBody(String type) {
        PduBody body = new PduBody();
        // A null or non-multipart type keeps the rest of the array as one part.
        if (type == null || !type.contains("multipart")) {
            PduPart part = new PduPart();
            part.setContentType(type);
            part.setData(Arrays.copyOfRange(mData, mPos, mData.length));
            body.addPart(part);
        } else {
            for (int count = readUintvar(); count > 0; count--) {
                int headersLength = readUintvar();
                int dataLength = readUintvar();
                // The data starts after the headers; only the content type is read from them, and
                // the cursor then jumps past the data.
                int dataStart = mPos + headersLength;
                PduPart part = new PduPart();
                part.setContentType(readContentType());
                part.setData(Arrays.copyOfRange(mData, dataStart, dataStart + dataLength));
                body.addPart(part);
                mPos = dataStart + dataLength;
            }
        }
        // Ends the header loop in parse, so nothing after the body is read.
        mPos = mData.length;
        return body;
    }
}
