/*
 * A field-code to value map shared by every PDU class: the typed accessors store and cast values,
 * so each field must be read with the accessor used to write it, or the cast throws
 * ClassCastException. Absent fields read as 0, -1 or null depending on the accessor, and recipient
 * fields hold an ArrayList so that repeated fields add up.
 */
package com.gallerex.android.chat.driver.sms.mms;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Header fields of an MMS PDU, keyed by their field code (OMA MMS encapsulation, code | 0x80).
 */
public class PduHeaders {
    private final HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

    /** @return the octet value, or 0 if absent. */
    public int getOctet(int field) {
        Integer value = (Integer) mHeaderMap.get(field);
        return value == null ? 0 : value;
    }

    /** Octet fields hold well-known tokens (128 to 255). */
    public void setOctet(int value, int field) throws InvalidHeaderValueException {
        // Rejects values outside 128 to 255 with InvalidHeaderValueException, which lets 0 serve
        // as the absent value of getOctet.
        if (value < 128 || value > 255) {
            throw new InvalidHeaderValueException("Invalid octet value " + value + " for field " + field);
        }
        mHeaderMap.put(field, value);
    }

    public byte[] getTextString(int field) {
        return (byte[]) mHeaderMap.get(field);
    }

    public void setTextString(byte[] value, int field) {
        mHeaderMap.put(field, value);
    }

    /** @return the value, or -1 if absent. */
    public long getLongInteger(int field) {
        Long value = (Long) mHeaderMap.get(field);
        // A stored -1 reads the same as an absent field.
        return value == null ? -1 : value;
    }

    public void setLongInteger(long value, int field) {
        mHeaderMap.put(field, value);
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        return (EncodedStringValue) mHeaderMap.get(field);
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        mHeaderMap.put(field, value);
    }

    @SuppressWarnings("unchecked")
    public EncodedStringValue[] getEncodedStringValues(int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        // Returns a new array on each call, so changing it leaves the stored list alone.
        return list == null ? null : list.toArray(new EncodedStringValue[list.size()]);
    }

    /**
     * Replaces any earlier list for the field.
     */
    public void setEncodedStringValues(EncodedStringValue[] value, int field) {
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        for (EncodedStringValue v : value) {
            list.add(v);
        }
        mHeaderMap.put(field, list);
    }

    @SuppressWarnings("unchecked")
    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        if (list == null) {
            list = new ArrayList<EncodedStringValue>();
            mHeaderMap.put(field, list);
        }
        list.add(value);
    }
}
