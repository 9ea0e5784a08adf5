/*
 * An ordered list of parts: parts keep the order they were added in, which is the order
 * PduComposer writes and PduParser reads, and getPart throws IndexOutOfBoundsException outside 0
 * to getPartsNum() - 1.
 */
package com.gallerex.android.chat.driver.sms.mms;

import java.util.ArrayList;

/**
 * The parts of a multipart MMS body.
 */
public class PduBody {
    private final ArrayList<PduPart> mParts = new ArrayList<PduPart>();

    public void addPart(PduPart part) {
        mParts.add(part);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }
}
