package com.gallerex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.Spanned;
import android.util.SparseArray;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.views.emoji.EmojiConst;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.textstyle.EmojiSpan;

/**
 * Application-wide singleton able to process spannables and
 * add setup {@link EmojiSpan} instances accordingly
 */
public class EmojiParser {
    private static final String TAG = "EmojiParser";

    private static EmojiParser sInstance = null;

    /**
     * Map from unicode code points to loaded bitmaps. Entries can only enter and stay
     * in this maps forever
     */
    private SparseArray<Bitmap> mUnicodeToBitmapMap = new SparseArray<>();

    /**
     * Task responsible for loading bitmaps from emoji assets and
     * filling {@link #mUnicodeToBitmapMap} with them
     */
    private class EmojiLoaderTask extends AsyncTaskExecutor.InviAsyncTask<Void> {
        private static final String TAG = "EmojiLoaderTask";

        @Override
        protected Void onExecute() {
            // The two tables are read in parallel by index, so a length mismatch would pair the
            // wrong code points.
            if (EmojiConst.EMOJI_SINGLE_CODEPOINT_SOFTBANK.length != EmojiConst.EMOJI_SINGLE_CODEPOINT_UNICODE.length) {
                throw new IllegalStateException("Unicode banks do not match");
            }
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = true;
            // Assets are treated as 320 dpi and scaled to the screen density. On a 480 dpi screen
            // a 64 px asset decodes to 96 px.
            opts.inDensity = 320;
            opts.inTargetDensity = DisplayUtils.getDisplayMetrics().densityDpi;
            try {
                final String assetPrefix = "emoji/";
                String assets[] = InviApplication.getInstance().getResources().getAssets().list("emoji");
                for (String asset: assets) {
                    try {
                        Bitmap bitmap = BitmapUtils.createBitmapFromAsset(assetPrefix + asset, opts);
                        // The asset file name must be a bare hex code point, e.g. "1f600" gives
                        // 128512. Any other name throws, and that asset is skipped with a log
                        // entry.
                        int codePoint = Integer.valueOf(asset, 16);
                        synchronized (EmojiParser.this) {
                            mUnicodeToBitmapMap.put(codePoint, bitmap);
                        }
                    } catch (Throwable e) {
                        Logger.e(TAG, e.toString());
                    }
                }

                // This runs after all assets are loaded, so the alias step can see every loaded
                // bitmap.
                for (int i = 0; i < EmojiConst.EMOJI_SINGLE_CODEPOINT_UNICODE.length; i++) {
                    int unicode = EmojiConst.EMOJI_SINGLE_CODEPOINT_UNICODE[i];
                    int softbank = EmojiConst.EMOJI_SINGLE_CODEPOINT_SOFTBANK[i];
                    // A zero on either side means that row has no counterpart, so it is skipped.
                    if (softbank == 0 || unicode == 0) {
                        continue;
                    }
                    Bitmap unicodeBmp = mUnicodeToBitmapMap.get(unicode);
                    // Aliases the softbank code point to the same bitmap, but never replaces a
                    // bitmap loaded from its own asset.
                    if (unicodeBmp != null && mUnicodeToBitmapMap.get(softbank) == null) {
                        synchronized (EmojiParser.this) {
                            mUnicodeToBitmapMap.put(softbank, unicodeBmp);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
            return null;
        }
    }

    private EmojiParser(Context context) {
        // Loading runs in the background. Lookups made before it finishes return null, and no
        // spans are added for those lookups.
        new EmojiLoaderTask().execute();
    }

    /**
     * Retrieves a bitmap for the emoji character with specified code point
     * if it's present in the bitmap collection, otherwise null is returned
     *
     * @param codePoint
     * @return
     */
    public synchronized Bitmap getBitmapForCodePoint(int codePoint) {
        return mUnicodeToBitmapMap.get(codePoint);
    }

    /**
     * Provides a collection of known Unicode ranges and their bitmaps
     *
     * @return
     */
    public SparseArray<Bitmap> getUnicodeToBitmapMap() {
        return mUnicodeToBitmapMap;
    }

    /**
     * Method returns a global instance of Emoji parser bound to the
     * Application object
     *
     * @return
     */
    public static EmojiParser getInstance() {
        if (sInstance == null) {
            sInstance = new EmojiParser(InviApplication.getInstance());
        }
        return sInstance;
    }

    /**
     * Processes the passed spannable and enhances it with {@link EmojiSpan}
     * in places where emoji should appear
     *
     * @param spannable
     * @return
     */
    public synchronized Spannable addSpans(Spannable spannable) {
        String str = spannable.toString();
        final int length = str.length();
        // Steps by code point, not by char, so a supplementary emoji such as U+1F600 is looked up
        // as one value.
        for (int offset = 0; offset < length;) {
            int codePoint = str.codePointAt(offset);
            int codePointLength = Character.charCount(codePoint);
            Bitmap bitmap = mUnicodeToBitmapMap.get(codePoint);
            if (bitmap != null) {
                EmojiSpan span = new EmojiSpan(bitmap);
                // The span covers the whole code point: 1 char for BMP emoji, 2 chars for a
                // surrogate pair.
                spannable.setSpan(span, offset, offset + codePointLength,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            offset += codePointLength;
        }
        return spannable;
    }
}
