/*
 * Carries a progress report for one message, identified by its uuid, as a passed/total pair that
 * can travel as a Parcelable. getProgress turns the pair into a whole percentage.
 */
package com.gallerex.android.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgressUpdateDescriptor implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    private int mPassed;
    private int mTotal;

    private String mMessageUuid;

    public ProgressUpdateDescriptor(String messageUuid, int passed, int total) {
        mPassed = passed;
        mTotal = total;

        mMessageUuid = messageUuid;
    }

    public int getProgress() {
        // Uses float division and then truncates. For example, 3 of 8 gives 0.375 * 100 = 37.5,
        // returned as 37. A total of 0 gives NaN or Infinity, which the int cast turns into 0 or
        // Integer.MAX_VALUE.
        return (int)(((float)mPassed / mTotal) * 100);
    }

    public String getMessageUuid() {
        return mMessageUuid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPassed);
        dest.writeInt(mTotal);

        dest.writeString(mMessageUuid);
    }

    public static final Creator<ProgressUpdateDescriptor> CREATOR
            = new Creator<ProgressUpdateDescriptor>() {
        public ProgressUpdateDescriptor createFromParcel(Parcel in) {
            return new ProgressUpdateDescriptor(in);
        }

        public ProgressUpdateDescriptor[] newArray(int size) {
            return new ProgressUpdateDescriptor[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: passed, total, then uuid.
     */
    public ProgressUpdateDescriptor(Parcel in) {
        mPassed = in.readInt();
        mTotal = in.readInt();

        mMessageUuid = in.readString();
    }
}
