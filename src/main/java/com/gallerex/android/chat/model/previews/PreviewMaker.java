/*
 * Turns an image into a 16:9 preview as wide as the display and saves it to a file. A single
 * lazily created instance owns one preview bitmap with its canvas, rectangles and rotation matrix,
 * and reuses them on every call, so both createPreview methods are synchronized. The string
 * version rotates the image by the angle BitmapUtils reports for it, loads it within 720 by 720,
 * and on OutOfMemoryError clears the memory cache once before the next attempt. It then hands the
 * bitmap to the bitmap version, which crops and draws it and saves the shared preview.
 */
package com.gallerex.android.chat.model.previews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.images.cache.Cache;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Creates 16:9 previews as wide as the display, cropping the source vertically when needed.
 */
public class PreviewMaker {
	/**
	 * Set only when the constructor succeeds, so after a failure the next getInstance() call tries
	 * again.
	 */
	private static PreviewMaker sInstance = null;
	private static final int RETRIES = 2;
	private static final String TAG = "PreviewMaker";
	private int mPreviewWidth;
	private int mPreviewHeight;
	private Bitmap mPreviewBitmap;
	private Rect mSourceRect;
	private Rect mPreviewRect;
	private Canvas mCanvas;
	private Matrix mMatrix;
	
	public static PreviewMaker getInstance() throws Exception {
		if(sInstance == null){
			sInstance = new PreviewMaker();
		}
		return sInstance;
	}
	
	private PreviewMaker() throws Exception {
		try{
			mPreviewWidth = DisplayUtils.getDisplayMetrics().widthPixels;
			// Integer division rounds down: a width of 1080 gives (1080*9)/16 = 607.
			mPreviewHeight = (mPreviewWidth*9)/16;
			// RGB_565 has no alpha channel, so the saved preview is opaque.
			mPreviewBitmap = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight, Bitmap.Config.RGB_565);
			mSourceRect = new Rect();
			mPreviewRect = new Rect(0, 0, mPreviewWidth, mPreviewHeight);
			mCanvas = new Canvas(mPreviewBitmap);
			mCanvas.setBitmap(mPreviewBitmap);
			mMatrix = new Matrix();
		}catch(Throwable e){
			// Any Throwable, including OutOfMemoryError from the bitmap allocation, is reported as
			// a checked Exception to callers of getInstance().
			throw new Exception("Cannot init PreviewMaker");
		}
	}
	
	public synchronized boolean createPreview(String imageUri, File outputFile) throws FileNotFoundException{
		if(imageUri == null || imageUri.length() == 0){
			throw new IllegalArgumentException("Invalid imageUri");
		}
		if(outputFile == null) {
			throw new IllegalArgumentException("null outputFile");
		}
		//adjust for camera rotation issues
		Uri uri = Uri.parse(imageUri);
		float rotation = BitmapUtils.getImageRotation(uri);
		// Resetting first stops a rotation from an earlier call adding to this one.
		mMatrix.reset();
		mMatrix.postRotate(rotation);
		boolean memoryCacheCleared = false;
		Bitmap bmp = null;
		for(int i=0; i<RETRIES;i++){
			try{
				bmp = BitmapUtils.createConstrainedBitmap(imageUri, 720, 720);
				if(bmp != null && rotation != 0) {
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mMatrix, true);
				}
			}catch(OutOfMemoryError e){
				Logger.w(TAG, "Failed to create preview. Attempt "+(i+1)+"/"+RETRIES);
				// Only the first OutOfMemoryError clears the memory cache; a later one is only
				// logged.
				if(!memoryCacheCleared){
					memoryCacheCleared = true;
					Cache.memoryCache.clear();
				}
			}
		}
		boolean rv = false;
		// bmp is null here when every attempt threw OutOfMemoryError or the loader returned null,
		// and false is returned without writing the file.
		if(bmp == null){
			Logger.e(TAG, "Failed to load image for preview");
		}else{
			rv = createPreview(bmp, outputFile);
		}
		return rv;
	}
	
	public synchronized boolean createPreview(Bitmap bmp, File outputFile) {
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		float scale = ((float)mPreviewWidth)/bw;
		float targetHeight = scale*bh;
		
		// With a width of 1080 (height 607) and a 720x960 bitmap, scale is 1.5 and targetHeight is
		// 1440, so (1440-607)/2/1.5 = 277 source rows are dropped from the top and bottom, leaving
		// 720x406, which scales to about 609 rows.
		if(targetHeight > mPreviewHeight) {
			int emptyContentInPx = (int) ((targetHeight - mPreviewHeight) / 2 / scale);
			mSourceRect.set(0, emptyContentInPx, bw, bh - emptyContentInPx);
		}else
			mSourceRect.set(0, 0, bw, bh);
		
		mCanvas.drawBitmap(bmp, mSourceRect, mPreviewRect, null);
		// Saves the shared preview bitmap rather than bmp, and returns the result of
		// FileUtils.saveImage.
		return FileUtils.saveImage(outputFile, mPreviewBitmap, false);
	}
}
