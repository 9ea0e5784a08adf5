package com.gallerex.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.gallerex.android.InviApplication;
import com.gallerex.android.model.Const;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.io.FlushedInputStream;
import com.squareup.okhttp.internal.http.Request;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * MAX_CACHE_ITEM_SIZE below is 1.5 of this: 1,572,864 bytes.
     */
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * The max size in bytes a loaded local bitmap may use before it gets
     * constrained to a smaller size.
     */
    private static final int MAX_CACHE_ITEM_SIZE = (MEGABYTE * 3) / 2;

    /**
     * Creates a bitmap from an asset
     *
     * @param path the full path to the asset
     * @return the bitmap from the asset, or null if the asset cannot be
     * created a bitmap
     */
    public static Bitmap createBitmapFromAsset(String path) {
        return createBitmapFromAsset(path, null);
    }

    /**
     * Creates a bitmap from an asset
     *
     * @param path the full path to the asset
     * @return the bitmap from the asset, or null if the asset cannot be
     * created a bitmap
     */
    public static Bitmap createBitmapFromAsset(String path, Options options) {
        // Returns null if the asset can't be opened or decoded. The Throwable catch also covers
        // OutOfMemoryError. options may be null.
        Bitmap bitmap = null;

        InputStream input = null;
        try {
            input = InviApplication.getInstance().getAssets().open(path);
            try {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            } catch (Throwable t) {
                Logger.e(TAG, t.getMessage() + " when loading: " + path);
            }
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
                input = null;
            }
        }

        return bitmap;
    }

    private static Bitmap loadBitmapEfficiently(String uri, int maxWidth,
                                                int maxHeight, String progressId) {
        UriHelper uriHelper = UriHelper.getInstance();

        Options options = new Options();
        // This first pass reads only the image dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;

        uriHelper.getImageFromUri(uri, options, null);

        Bitmap bitmap = null;

        int width = options.outWidth;
        int height = options.outHeight;

        // -1 means the bounds pass could not read a size; no sample size is set on this path.
        if (width == -1 || height == -1) {
            bitmap = uriHelper.getImageFromUri(uri, options);
        } else {
            options.inJustDecodeBounds = false;

            // Smaller of the two integer ratios, e.g. 4000x3000 into 800x800 gives min(5, 3) = 3.
            // A max of 0 throws ArithmeticException, which the public callers turn into null.
            int factor = Math.min(width / maxWidth, height / maxHeight);

            options.inSampleSize = factor;

            bitmap = uriHelper.getImageFromUri(uri, options, progressId);
        }

        return bitmap;
    }

    /**
     * Creates and returns a bitmap from the given uri that is exactly maxWidth x
     * maxHeight.
     *
     * @param uri != null
     * @param maxWidth > 0
     * @param maxHeight > 0
     *
     * @return the scaled and cropped bitmap, or null if one could not be created
     * or loaded
     */
    public static Bitmap createScaledBitmap(String uri, int maxWidth,
                                            int maxHeight) {
        return createScaledBitmap(uri, maxWidth, maxHeight, null);
    }

    /**
     * Creates and returns a bitmap from the given uri that is exactly maxWidth x
     * maxHeight.
     *
     * @param uri != null
     * @param maxWidth > 0
     * @param maxHeight > 0
     *
     * @return the scaled and cropped bitmap, or null if one could not be created
     * or loaded
     */
    public static Bitmap createScaledBitmap(String uri, int maxWidth,
                                            int maxHeight, String progressId) {
        Bitmap bitmap = null;

        try {
            // Any failure, including OutOfMemoryError, makes this return null.
            bitmap = loadBitmapEfficiently(uri, maxWidth, maxHeight, progressId);
            bitmap = createScaledBitmap(bitmap, maxWidth, maxHeight);
        } catch (Throwable t) {
            Logger.e(TAG, t);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Scales the given bitmap to exactly maxWidth x maxHeight, cropping the
     * top and bottom evenly when the scaled bitmap would be too tall.
     *
     * @param maxWidth :: width (in pixels) of the newly created bitmap
     * @param maxHeight :: height (in pixels) of the newly created bitmap
     * @return the new bitmap, or null if the input is null or the new bitmap
     * could not be created
     */
    private static Bitmap createScaledBitmap(Bitmap original, int maxWidth,
                                             int maxHeight) {
        Bitmap scaleBitmap = null;

        if (original == null) {
            Logger.w(TAG, "createScaledBitmap called with null bitmap");
        } else {
            int width = original.getWidth();
            int height = original.getHeight();

            // Scales the width to exactly maxWidth. When the scaled height is too tall, the source
            // is cropped evenly top and bottom; otherwise the whole source is stretched to fill
            // maxHeight. Example: 1000x1000 into 500x300 gives ratio 0.5 and finalHeight 500, so
            // the offset is 200 source rows and rows 200 to 800 fill the 300 rows.
            float ratio = (float) maxWidth / width;

            float finalHeight = height;

            finalHeight *= ratio;

            Rect srcRect = new Rect();
            Rect dstRect = new Rect(0, 0, maxWidth, maxHeight);

            if (finalHeight > maxHeight) {
                int offset = (int) ((finalHeight - maxHeight) / 2.0f / ratio);

                srcRect.set(0, offset, width, height - offset);
            } else {
                srcRect.set(0, 0, width, height);
            }

            try {
                scaleBitmap = Bitmap.createBitmap(maxWidth, maxHeight,
                        original.getConfig());
            } catch (OutOfMemoryError ex) {
                Logger.e(TAG, "OutOfMemoryError. Going to GC and try again");
                // Two collections and one retry; a second failure leaves the result null.
                System.gc();

                System.gc();

                try {
                    scaleBitmap = Bitmap.createBitmap(maxWidth, maxHeight,
                            original.getConfig());
                } catch (OutOfMemoryError ex2) {
                    Logger.e(TAG, "OutOfMemoryError on second attempt. Bail out.");
                }
            }

            if (scaleBitmap != null) {
                Canvas canvas = new Canvas(scaleBitmap);
                canvas.drawBitmap(original, srcRect, dstRect, null);
            }
        }

        return scaleBitmap;
    }

    /**
     * Creates and returns a bitmap from the given uri that is no larger than
     * maxWidth x maxHeight.
     *
     * @param uri != null
     * @param maxWidth > 0
     * @param maxHeight > 0
     *
     * @return the constrained bitmap, or null if one could not be created or
     * loaded
     */
    public static Bitmap createConstrainedBitmap(String uri, int maxWidth,
                                                 int maxHeight) {
        Bitmap bitmap = null;

        try {
            bitmap = loadBitmapEfficiently(uri, maxWidth, maxHeight, null);
            bitmap = createConstrainedBitmap(bitmap, maxWidth, maxHeight);
        } catch (Throwable t) {
            Logger.e(TAG, t);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Creates a scaled bitmap from the given bitmap confined to the given
     * maximum width and height while maintaining the bitmap's width/height
     * ratio
     *
     * @param maxWidth :: maximum width (in pixels) that the newly created
     * bitmap can have
     * @param maxHeight :: maximum height (in pixels) that the newly created
     * bitmap can have
     * @return if the input bitmap is smaller than the maxWidth and maxHeight,
     * then the original bitmap is returned; otherwise, a new scaled
     * bitmap is returned
     */
    public static Bitmap createConstrainedBitmap(Bitmap original, int maxWidth,
                                                 int maxHeight) {
        Bitmap constrainedBitmap = null;

        if (original == null) {
            Logger.w(TAG, "createConstrainedBitmap called with null bitmap");
        } else {
            float width = original.getWidth();
            float height = original.getHeight();

            // Width is fitted first, then height, with the same ratio on both, so the aspect ratio
            // holds. 1600x1200 in 800x800 becomes 800x600; 1000x2000 becomes 400x800. The int
            // casts below truncate, e.g. 799.9 becomes 799.
            if (width > maxWidth) {
                float ratio = maxWidth / width;
                width *= ratio;
                height *= ratio;
            }

            if (height > maxHeight) {
                float ratio = maxHeight / height;
                width *= ratio;
                height *= ratio;
            }

            try {
                constrainedBitmap = Bitmap.createScaledBitmap(original, (int) width,
                        (int) height, true);
            } catch (OutOfMemoryError e) {
                Logger.e(TAG, "OutOfMemoryError in first attempt");
                System.gc();

                System.gc();

                try {
                    constrainedBitmap = Bitmap.createScaledBitmap(original,
                            (int) width, (int) height, true);
                } catch (OutOfMemoryError excp) {
                    Logger.e(TAG, "OutOfMemoryError in second attempt");
                }
            }

            // Worst case return the unscaled bitmap
            if (constrainedBitmap == null) {
                // Callers can get back the very instance they passed in.
                constrainedBitmap = original;
            }
        }

        return constrainedBitmap;
    }

    public static Options getMutableBitmapOptions(boolean withTransparency) {
        Options options = new Options();

        // Only the preferred config is set: the favicon config when transparency is needed, else
        // the default one.
        options.inPreferredConfig = withTransparency ? Const.UI.FAVICON_BITMAP_CONFIG.inPreferredConfig
                : Const.UI.DEFAULT_BITMAP_CONFIG.inPreferredConfig;

        return options;
    }

    public static Bitmap loadLocalBitmap(Uri uri,
                                         boolean resampleIfNotEnoughMemory, boolean replaceWithOrientation,
                                         boolean withTransparency) throws FileNotFoundException {
        Options options = BitmapUtils.getMutableBitmapOptions(withTransparency);
        options.inSampleSize = 1;

        ContentResolver contentResolver = InviApplication.contentResolver();

        // The sample size doubles after each OutOfMemoryError, so the tries are 1, 2 and 4, or
        // only 1. If the last try fails, null is returned.
        int maxSampleSize = resampleIfNotEnoughMemory ? 4 : 1;

        Bitmap bitmap = null;

        Matrix rotationMatrix = null;
        // The rotation is read once, before decoding starts.
        if (replaceWithOrientation) {
            rotationMatrix = new Matrix();
            rotationMatrix.postRotate(BitmapUtils.getImageRotation(uri));
        }

        while (options.inSampleSize <= maxSampleSize) {
            Bitmap resampledBitmap = null;
            InputStream in = null;
            try {
                // The stream is reopened on every try because a decoded stream can't be rewound. A
                // null stream ends the loop and returns null.
                in = contentResolver.openInputStream(uri);

                if (in == null) {
                    break;
                }

                resampledBitmap = BitmapFactory.decodeStream(new FlushedInputStream(in), null, options);

                // An undecodable image yields null and is handled below
                int byteCount = resampledBitmap == null ? 0 : resampledBitmap.getRowBytes()
                        * resampledBitmap.getHeight();
                // rowBytes times height. For example, 1024x768 at 4 bytes per pixel is 4096 × 768
                // = 3,145,728 bytes, above the limit, so it is fitted into 800x600.
                if (byteCount > MAX_CACHE_ITEM_SIZE) {
                    bitmap = BitmapUtils.createConstrainedBitmap(resampledBitmap,
                            800, 800);

                    if (replaceWithOrientation) {
                        Bitmap originalBitmap = bitmap;
                        bitmap = Bitmap
                                .createBitmap(originalBitmap, 0, 0,
                                        originalBitmap.getWidth(),
                                        originalBitmap.getHeight(),
                                        rotationMatrix, true);

                        // The unrotated copy is released once the rotated one exists.
                        originalBitmap.recycle();
                    }
                } else {
                    if (resampledBitmap == null || !replaceWithOrientation) {
                        bitmap = resampledBitmap;
                    } else {
                        bitmap = Bitmap.createBitmap(resampledBitmap, 0, 0,
                                resampledBitmap.getWidth(),
                                resampledBitmap.getHeight(), rotationMatrix, true);
                    }
                }

                // Any finished decode ends the loop, even a null one; only OutOfMemoryError
                // retries.
                break;
            } catch (OutOfMemoryError oome) {
                bitmap = null;
                options.inSampleSize *= 2;

                // This logs the sample size for the next try, not the one that failed.
                Logger.w(TAG, "Failed to open image with sampleSize="
                        + options.inSampleSize);
                Logger.e(TAG, oome);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return bitmap;
    }

    public static float getImageRotation(Uri uri) {
        float rotation = 0;

        // Gives 0 for a null URI, a missing scheme, or any scheme other than content or file.
        if (uri != null) {
            String scheme = uri.getScheme();

            if (scheme != null) {
                if (scheme.equals("content")) {
                    rotation = getContentProviderImageRotation(uri);
                } else if (scheme.equals("file")) {
                    rotation = getFileImageRotation(uri);
                }
            }
        }

        return rotation;
    }

    private static float getContentProviderImageRotation(Uri uri) {
        float rotation = 0;

        try {
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};

            Cursor cur = InviApplication.contentResolver().query(uri,
                    orientationColumn, null, null, null);

            try {
                if (cur.moveToFirst()) {
                    // The MediaStore orientation column already holds degrees.
                    rotation = cur.getInt(0);
                }
            } finally {
                cur.close();
            }
        } catch (Throwable ex) {
            // Rotation stays 0 when it can't be read
        }

        return rotation;
    }

    private static float getFileImageRotation(Uri uri) {
        float rotation = 0;

        // Maps the EXIF orientation to degrees
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the pure rotations map to degrees. Mirrored values and a missing tag, which
            // defaults to normal, give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        }

        return rotation;
    }

    /**
     * Same as createBitmapFromAsset with null options.
     */
    public static Bitmap loadAssetBitmap(String path) {
        Bitmap bitmap = null;

        InputStream input = null;
        try {
            input = InviApplication.getInstance().getAssets().open(path);
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Throwable t) {
                Logger.e(TAG, t.getMessage() + " when loading: " + path);
            }
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
                input = null;
            }
        }

        return bitmap;
    }

    public static Bitmap blurBitmap(Bitmap original, int radius) {
        RenderScript rs = RenderScript.create(InviApplication.getInstance());
        Bitmap outBitmap = Bitmap.createBitmap(original);
        Allocation input = Allocation.createFromBitmap(rs, original, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());

        // U8_4 is four 8-bit channels, so the input should be ARGB_8888. ScriptIntrinsicBlur
        // accepts a radius only above 0 and up to 25.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        script.setInput(input);
        script.setRadius(radius);
        script.forEach(output);
        output.copyTo(outBitmap);

        return outBitmap;
    }

    /**
     * 下载远程资源.
     *
     * @param remoteUri 远程资源路径
     * @return 返回远程资源对应的Bitmap对象
     */
    public static Bitmap downloadRemoteResource(String remoteUri) {
        Bitmap res = null;
        try {
            InviPicasso.getCache().removeURI(remoteUri.replace("http://", "").replace("https://", ""));
            InviPicasso.getDownloader().getClient()
                    .getOkResponseCache().maybeRemove(
                    new Request.Builder().url(remoteUri).build());
            res = InviPicasso.load(remoteUri).skipMemoryCache().get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static String saveBitmapToFile(Bitmap bitmap, String fileName) {
        FileOutputStream out = null;
        String path = null;
        try {
            // MODE_PRIVATE overwrites any app file of the same name. JPEG stores no alpha.
            out = InviApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Stays null if opening or compressing throws.
            path = InviApplication.getInstance().getFileStreamPath(fileName).toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    public static boolean localImageExists(String selectedImagePath) {
        boolean imageExists = false;
        // A content: URI counts as existing only if it opens. Asset paths count as existing
        // without a check; anything else is tested as a file path.
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(selectedImagePath, "content:")) {
            InputStream in = null;
            try {
                in = InviApplication.getInstance().getContentResolver().openInputStream(Uri.parse(selectedImagePath));
                imageExists = true;
            } catch (FileNotFoundException e) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(selectedImagePath, "/android_asset/")) {
            imageExists = true;
        } else {
            File f = new File(selectedImagePath);
            imageExists = f.exists();
        }
        return imageExists;
    }

}
