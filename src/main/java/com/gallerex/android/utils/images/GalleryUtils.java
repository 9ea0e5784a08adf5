/*
 * Collects the file paths of the images in the external media store, newest modification first, by
 * walking a content resolver cursor and reading the DATA column of each row.
 */
package com.gallerex.android.utils.images;

import android.database.Cursor;
import android.provider.MediaStore;

import com.gallerex.android.InviApplication;
import com.gallerex.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class GalleryUtils {
	private static final String[] GALLERY_IMAGE_PROJECTION = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
	
	public static List<String> getAllThumbnailsFromDeviceGallery() {
		final List<String> thumbnais = new ArrayList<String>();
		
		Cursor cursor = null;
		
		try {
			 cursor = InviApplication.contentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			                              			  GALLERY_IMAGE_PROJECTION,
			                              			  null,
			                              			  null,
			                              			  MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			 // With no rows, the empty list is returned at once, and the finally block still
			 // closes the cursor.
			 if (!cursor.moveToFirst()) {
				 return thumbnais;
			 }	
			 
	         do {
	        	final String uri =  cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

	        	thumbnais.add(uri);
	        } while(cursor.moveToNext());
	         

		} catch(Exception e) {
			// Any failure is logged, and the paths gathered before it are still returned.
			Logger.e("GalleryUtils", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return thumbnais;
	}
}
