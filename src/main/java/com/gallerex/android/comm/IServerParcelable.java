package com.gallerex.android.comm;

import android.os.Parcelable;

/**
 * A Parcelable that also has a byte form to send to the server.
 */
public interface IServerParcelable extends Parcelable {

    byte[] toServerParcel() throws Exception;
}
