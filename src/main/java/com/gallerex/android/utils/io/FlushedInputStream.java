/*
 * Wrapper that changes only skip: it keeps calling the wrapped stream's skip and, when that
 * returns 0, reads one byte to tell a stall from the end. All reads pass straight through.
 */
package com.gallerex.android.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip() keeps going until n bytes are skipped or the stream ends, since BitmapFactory fails on
 * network streams whose skip() stops short.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		// A negative or zero n skips nothing and returns 0.
		while (total < n) {
			long skipped = in.skip(n - total);
			if (skipped == 0) {
				// skip() may return 0 before the end, so one byte is read to tell the two apart.
				if (read() < 0) {
					break;
				}
				// The byte just read counts as one skipped.
				skipped = 1;
			}
			total += skipped;
		}
		// Less than n only when the stream ended first.
		return total;
	}
}
