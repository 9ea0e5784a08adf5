/*
 * Stream-to-file copy helpers; the File overload opens the source and passes it to the stream
 * overload, which closes both streams when it is done.
 */
package com.gallerex.android.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	/**
	 * Writes the whole stream to dest, replacing its content. Both streams are closed afterwards.
	 */
	public static void copy(InputStream in, File dest) throws IOException {
		OutputStream out = new FileOutputStream(dest);
		try {
			// An 8 KB buffer; each read fills at most that much and returns -1 at the end.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Only the bytes actually read are written, since the last pass usually fills just
				// part of the buffer.
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	public static void copy(File src, File dest) throws IOException {
		copy(new FileInputStream(src), dest);
	}
}
