/*
 * Copies an HTTP entity's body either into a file or into a byte array, optionally routing the
 * content stream through a progress listener. Both copy methods share the same setup: reject a
 * null entity, take a size hint from the declared content length when the caller passes zero, wrap
 * the stream when a listener is given, then copy in fixed chunks until end of stream and close the
 * input in a finally block. toString delegates to the Apache HttpCore helper.
 */
package com.gallerex.android.utils.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.ByteArrayBuffer;

public class EntityUtils {
	
	public static String toString(final HttpEntity entity)
	        throws ParseException, IOException {
		return org.apache.http.util.EntityUtils.toString(entity);
	}
	
	public static void saveToFile(HttpEntity entity, File destination, OnProgressChangedListener progressListener, int buffersize) throws IOException {
		
        // A null entity is a caller error reported as IllegalArgumentException; a null content
        // stream is an IOException here, while toByteArray returns null for that case.
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            throw new IOException("No content");
        }
        try {
            // Zero means use the declared content length, which HttpEntity reports as -1 when
            // unknown, so the hint can end up negative; lengths above Integer.MAX_VALUE are
            // rejected before the narrowing cast could wrap them.
            if (buffersize == 0) {
	            long i = entity.getContentLength();
	            if (i > Integer.MAX_VALUE) {
	                // HTTP entity is too large to be buffered into memory
	                throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
	            }
	            buffersize = (int) i;
            }
            if (progressListener != null) {
            	// Reassigning instream means the copy loop and the outer finally both read and
            	// close the ProgressInputStream rather than the raw stream.
            	instream = new ProgressInputStream(instream, progressListener, buffersize);
            }
            int i = (int) entity.getContentLength();
            
            // Opening the stream creates or truncates the file; the inner finally closes it even
            // if a read or write fails, and the outer finally then closes the input.
            FileOutputStream fos = new FileOutputStream(destination);
            try {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] tmp = new byte[4096];
            int l;
            while ((l = instream.read(tmp)) != -1) {
            	bos.write(tmp, 0, l);
            }
            // Only fos is closed in the finally, so bos must be flushed here or its last buffered
            // bytes would never reach the file.
            bos.flush();
            fos.flush();
            } finally {
                fos.close();
            }
        } finally {
            instream.close();
        }
    }
	
	public static byte[] toByteArray(HttpEntity entity, OnProgressChangedListener progressListener, int buffersize) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        try {
            if (buffersize == 0) {
	            long i = entity.getContentLength();
	            if (i > Integer.MAX_VALUE) {
	                // HTTP entity is too large to be buffered into memory
	                throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
	            }
	            buffersize = (int) i;
            }
            if (progressListener != null) {
            	instream = new ProgressInputStream(instream, progressListener, buffersize);
            }
            // Any non-positive hint, such as an unknown length of -1, falls back to 16384; the
            // buffer grows on append, so the hint only sizes the first allocation. For example, a
            // declared length of 500 gives an initial capacity of 500.
            buffersize = buffersize > 0 ? buffersize : 16384;
            ByteArrayBuffer buffer = new ByteArrayBuffer(buffersize);
            byte[] tmp = new byte[16384];
            int l;
            while ((l = instream.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            // The returned array is sized to exactly the bytes read, not to the initial capacity.
            return buffer.toByteArray();
        } finally {
            instream.close();
        }
    }
	
}
