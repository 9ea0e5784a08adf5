/*
 * Filter stream that counts the bytes passing through both read overloads and reports the running
 * total and the fixed content size to the listener after each read that returned data.
 */
package com.gallerex.android.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the bytes read so far, against contentSize, after every read.
 */
public class ProgressInputStream extends FilterInputStream {

	private final OnProgressChangedListener mListener;
	private final int mContentSize;
	/**
	 * An int counter, so totals are only exact for streams under 2 GiB; skipped bytes are not
	 * counted.
	 */
	private int mBytesRead = 0;

	public ProgressInputStream(InputStream in, OnProgressChangedListener listener, int contentSize) {
		super(in);
		mListener = listener;
		mContentSize = contentSize;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			onRead(1);
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		// FilterInputStream.read(byte[]) calls this overload, so whole-array reads are counted
		// here, once.
		int read = super.read(buffer, offset, count);
		// A result of 0, or -1 at the end, reports nothing.
		if (read > 0) {
			onRead(read);
		}
		return read;
	}

	private void onRead(int count) {
		mBytesRead += count;
		// Called on the reading thread before read returns, so a slow listener slows the read.
		mListener.onProgressChanged(mBytesRead, mContentSize);
	}
}
