package com.gallerex.android.utils.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.gallerex.android.InviTestRunner;
import com.gallerex.android.utils.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/** The crop the photo screens ask for: the centre part at the asked aspect, scaled to the asked size. */
@RunWith(InviTestRunner.class)
public class CropImageTest {

	@Test
	public void cropWritesTheAskedSizeAndReturnsItsUri() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		File source = new File(caller.getCacheDir(), "wide.jpg");
		try (FileOutputStream out = new FileOutputStream(source)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File output = new File(caller.getCacheDir(), "cropped.jpg");
		Intent request = IntentUtils.getCropImageIntent(caller, Uri.fromFile(source), 1, 1, 96, 96, output);
		CropImage crop = Robolectric.buildActivity(CropImage.class, request).create().get();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertEquals(Uri.fromFile(output).toString(), shadowOf(crop).getResultIntent().getAction());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(output.getPath(), bounds);
		assertEquals(96, bounds.outWidth);
		assertEquals(96, bounds.outHeight);
	}
}
