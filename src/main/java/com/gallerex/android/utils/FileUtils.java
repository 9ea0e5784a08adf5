package com.gallerex.android.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallerex.android.InviApplication;
import com.gallerex.android.model.Const;
import com.gallerex.android.utils.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final String[] MEDIA_FILE_PATH_PROJECTION = {MediaStore.Images.ImageColumns.DATA};

    /**
     * Saves image to the given directory under the given name
     *
     * @param parentDir
     * @param image
     * @param optimizeForSize
     * @return true if the image was written
     */
    public static boolean saveImage(String parentDir, String name, Bitmap image, boolean optimizeForSize) {
        // Both parts are required before a File is built from them.
        if (parentDir == null || name == null) {
            throw new IllegalArgumentException();
        }

        File destFile = new File(parentDir, name);
        return saveImage(destFile, image, optimizeForSize);
    }

    /**
     * Saves image to the given file, as PNG for ARGB_8888 bitmaps and as JPEG otherwise
     *
     * @param destFile
     * @param image
     * @param optimizeForSize
     * @return true if the image was written
     */
    public static boolean saveImage(final File destFile, Bitmap image, boolean optimizeForSize) {
        FileOutputStream out = null;
        boolean saved = false;
        if (image == null) {
            Logger.w(TAG, "Received null bitmap. Nothing to save");
            return saved;
        }

        try {
            out = new FileOutputStream(destFile);
            // ARGB_8888 is written as PNG to keep alpha. PNG is lossless, so the quality argument
            // has no effect there.
            if (image.getConfig() == Bitmap.Config.ARGB_8888) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                // Other configs go to JPEG, at quality 75 when optimizing for size and 85
                // otherwise.
                image.compress(Bitmap.CompressFormat.JPEG, optimizeForSize ? 75 : 85, out);
            }
            saved = true;
        } catch (Throwable err) {
            Logger.e(TAG, err);
        } finally {
            // The stream is closed whether or not compress threw. A failed close is ignored and
            // does not change the returned result.
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable err) {
                    // nothing to do
                }
            }
        }
        return saved;
    }

    /**
     * Load downloaded image from disk
     *
     * @param fle
     * @param supportsTransparency
     * @return
     */
    public static Bitmap loadImage(File fle, boolean supportsTransparency) {
        Bitmap bitmap = null;
        FileInputStream fileInputStream = null;

        try {
            // A missing path or a directory returns null without logging.
            if (fle.exists() && fle.isFile()) {
                fileInputStream = new FileInputStream(fle);
                // When supportsTransparency is set, the favicon decode options are used, so
                // transparent images keep their alpha.
                bitmap = BitmapFactory.decodeStream(fileInputStream,
                        null, supportsTransparency ? Const.UI.FAVICON_BITMAP_CONFIG
                        : Const.UI.DEFAULT_BITMAP_CONFIG);
            }
        } catch (OutOfMemoryError err) {
            Logger.e(TAG, err.getMessage());
            // An out-of-memory error yields null instead of propagating, after requesting
            // collection.
            System.gc();
            System.gc();
        } catch (Throwable err) {
            Logger.e(TAG, err);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Throwable err) {
                    // nothing to do
                }
            }
        }
        return bitmap;
    }

    /**
     * Tries to parse a string representation of URI and
     * convert it into file name which can be safely used
     * for creating files. It tries to retain as much as possible
     * meaningful information about URI
     *
     * @return
     */
    public static String uriToFileName(Uri source) {
        return uriToFileName(source.toString());
    }

    /**
     * Tries to parse passed string representation of URI and
     * convert it into file name which can be safely used
     * for creating files. It tries to retain as much as possible
     * meaningful information about URI
     *
     * @return
     */
    public static String uriToFileName(String sourceUri) {
        return sourceUri.hashCode() + "_" + sourceUri.substring(0, Math.min(sourceUri.length(), 40)).replaceAll("\\W", "");
    }

    /**
     * Provides a handle to the folder containing snapshots taken by the application
     * NOTE: The folder might not exist at that moment
     *
     * @return
     */
    public static File getAlbumFolder() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/invi");
        // mkdirs failure is only logged, so the returned folder may still not exist.
        if (!file.exists()) {
            Logger.i(TAG, file.getAbsolutePath() + " doesn't exist. Let's create it.");
            boolean created = file.mkdirs();
            Logger.i(TAG, "Folder created=" + created);
        }
        return file;
    }

    /**
     * Save file in the application album folder
     * @param fle
     * @return
     */
    public static boolean storeInInviAlbum(File fle) {
        File destFile = null;
        boolean stored = false;
        try {
            // The empty target file exists before copying. If the copy or broadcast fails, that
            // file is deleted so no empty or partial image stays in the album.
            destFile = createImageFile();
            IOUtils.copy(fle, destFile);
            // notify file system about file being added
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The media scan makes the new file visible to gallery apps.
            mediaScanIntent.setData(Uri.fromFile(destFile));
            InviApplication.getInstance().sendBroadcast(mediaScanIntent);
            stored = true;
        } catch (Exception err) {
            Logger.e(TAG, err);
            if (destFile != null) {
                destFile.delete();
            }
        }
        return stored;
    }

    /**
     * Creates a file in external storage containing binary data under the specified
     * bytes buffer
     *
     * @param bytes
     * @return
     * @throws IOException
     */
    public static File createImageFile(byte[] bytes) throws IOException {
         // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String imageFileName = "invi_" + timeStamp + "_";
        File albumF = getAlbumFolder();
        // createTempFile inserts a random number between prefix and suffix. Two calls in the same
        // millisecond therefore still get distinct names.
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg", /* suffix */
                albumF      /* directory */
        );
        // With null bytes the created file stays empty.
        if (bytes != null) {
            IOUtils.copy(new ByteArrayInputStream(bytes), image);
        }
        return image;
    }

    /**
     * Creates an empty file in external storage with automatically generated name
     *
     * @return
     * @throws IOException
     */
    public static File createEmptyImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String imageFileName = "invi_" + timeStamp + "_";
        File albumF = getAlbumFolder();
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg", /* suffix */
                albumF      /* directory */
        );
        return image;
    }

    /**
     * Creates a file in external storage
     *
     * @return
     * @throws IOException
     */
    public static File createImageFile() throws IOException {
        return createImageFile(null);
    }

    /**
     * Returns string URI representing provided file
     *
     * @param fileFrom
     * @return
     */
    public static String getFileUri(File fileFrom) {
        return Uri.fromFile(fileFrom).toString();
    }
}
