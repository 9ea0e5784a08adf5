/*
 * Activity with no UI that does all its work in onCreate: it decodes the image in the data uri,
 * cuts and scales it with crop, writes it as JPEG to the output uri and finishes at once. The
 * result is set to canceled before any step that can fail, so an exception only logs and leaves
 * that result. crop is static and package-visible and works on a bitmap alone, without the
 * activity.
 */
package com.gallerex.android.utils.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.Logger;

import java.io.OutputStream;

/**
 * Crops the image in the intent's data to the centre part with the aspectX:aspectY ratio, scales
 * it to outputX by outputY pixels and writes it as JPEG to the MediaStore.EXTRA_OUTPUT uri. The
 * result carries that uri as its action; on failure the result is canceled. It shows no UI.
 */
public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Set before the work so that a throw anywhere below still returns a canceled result.
        setResult(RESULT_CANCELED);
        try {
            Bitmap source = BitmapUtils.loadLocalBitmap(intent.getData(), true, true, false);
            // A missing extra reads as 0, which crop treats as keep the source's ratio or size.
            Bitmap cropped = crop(source, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0),
                    intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0));
            // If the output can't be opened this throws, and the catch leaves the result canceled.
            OutputStream out = getContentResolver().openOutputStream(output);
            try {
                // Quality 90 of 100; JPEG keeps no alpha channel.
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closed in finally so the stream is released even when compress throws.
                out.close();
            }
            setResult(RESULT_OK, new Intent(output.toString()));
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        finish();
    }

    /**
     * A missing aspect keeps the source's; a missing output size keeps the cropped size. For
     * example a 1000x600 source with aspect 1:1 and output 96x96 takes the 600x600 centre square
     * from x=200 and scales it down to 96x96.
     */
    static Bitmap crop(Bitmap source, int aspectX, int aspectY, int outputX, int outputY) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // The ratios are compared by cross-multiplying in long, with no division and no int
            // overflow; true means the source is wider than the aspect, so the width is cut.
            // Example: a 600x1000 source at 4:3 gives 1800 < 4000, so height becomes 600 * 3 / 4 =
            // 450 and top = 275.
            if ((long) width * aspectY > (long) height * aspectX) {
                // Integer division rounds down, so the cut side can fall a pixel short of the
                // exact ratio.
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        int left = (source.getWidth() - width) / 2;
        int top = (source.getHeight() - height) / 2;
        // The whole crop region is scaled onto the whole new bitmap, so an output size whose ratio
        // differs from the aspect stretches the image.
        Bitmap cropped = Bitmap.createBitmap(outputX > 0 ? outputX : width, outputY > 0 ? outputY : height,
                Bitmap.Config.ARGB_8888);
        // FILTER_BITMAP_FLAG filters the pixels while scaling, which smooths the result.
        new Canvas(cropped).drawBitmap(source, new Rect(left, top, left + width, top + height),
                new Rect(0, 0, cropped.getWidth(), cropped.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return cropped;
    }
}
