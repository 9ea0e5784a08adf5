package com.gallerex.android.chat.driver.sms.mms;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An Encoded-string-value: text with its charset (IANA MIBenum).
 */
public class EncodedStringValue {
    static final int UTF_8 = 106;

    final int mCharacterSet;
    final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharacterSet = charset;
        mData = data;
    }

    public EncodedStringValue(String data) {
        this(UTF_8, data.getBytes(StandardCharsets.UTF_8));
    }

    public String getString() {
        Charset charset;
        switch (mCharacterSet) {
        case 3: charset = StandardCharsets.US_ASCII; break;
        case 4: charset = StandardCharsets.ISO_8859_1; break;
        case 1000: case 1015: charset = StandardCharsets.UTF_16; break;
        default: charset = StandardCharsets.UTF_8;
        }
        return new String(mData, charset);
    }

    /**
     * Splits a ';'-separated list of addresses.
     * @return the values, or null if there are none
     */
    public static EncodedStringValue[] extract(String src) {
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        for (String value : src.split(";")) {
            if (value.trim().length() > 0) {
                list.add(new EncodedStringValue(value.trim()));
            }
        }
        return list.isEmpty() ? null : list.toArray(new EncodedStringValue[list.size()]);
    }
}
