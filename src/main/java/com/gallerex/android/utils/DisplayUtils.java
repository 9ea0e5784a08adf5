/*
 * Static display helpers that keep the application context and the screen density; the dp
 * conversions read only the cached density, while getDisplayMetrics asks the context each time.
 */
package com.gallerex.android.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display size and dp conversions. init must run before any other member is used.
 */
public class DisplayUtils {

    /**
     * Set once by init; a later change in density is seen only after init runs again.
     */
    public static float sDensity;

    private static Context sContext;

    public static void init(Context context) {
        // The application context is kept so the static field holds no activity.
        sContext = context.getApplicationContext();
        sDensity = getDisplayMetrics().density;
    }

    /**
     * Read anew on every call, so it follows rotation.
     */
    public static DisplayMetrics getDisplayMetrics() {
        return sContext.getResources().getDisplayMetrics();
    }

    /**
     * Rounded to the nearest pixel.
     */
    public static int dipToPixels(float dip) {
        // Example: at density 1.5, 10 dp gives 15.0 + 0.5 = 15.5, cut to 15; 3 dp gives 4.5 + 0.5
        // = 5.0, so 5.
        return (int) (dip * sDensity + 0.5f);
    }

    public static float dipToPixelsExact(float dip) {
        return dip * sDensity;
    }
}
