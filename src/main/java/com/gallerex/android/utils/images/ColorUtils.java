package com.gallerex.android.utils.images;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.gallerex.android.model.Settings;

public class ColorUtils {

    /**
     * COLOR_FILTERS is built from this array in the same order, so one index selects the matching
     * color and filter.
     */
    private static int[] COLORS = new int[]{
            0x7FFF0000, 0x7F00FF00, 0x7F0000FF, 0x7FFFFF00, 0x7F00FFFF, 0x7FFF00FF,
            0x7F7F0000, 0x7F007F00, 0x7F00007F, 0x7F7F7F00, 0x7F007F7F, 0x7F7F007F,
            0x7F7FFF00, 0x7F007FFF, 0x7F7F00FF, 0x7F7F7F00, 0x7F007F7F, 0x7FFF007F
    };

    private static ColorFilter[] COLOR_FILTERS = new ColorFilter[COLORS.length];

    static {
        for (int n = 0; n < COLORS.length; n++) {
            COLOR_FILTERS[n] = new PorterDuffColorFilter(COLORS[n], PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Returns the index to the next color in the rotating color set
     * Increases the internal counter but remains in range
     */
    public static int getNextColorFilterIndex() {
        // A stored index past the end restarts at 0.
        int index = Settings.getNextRotatingColorIndex();

        // out of bounds handling
        if (index >= COLOR_FILTERS.length) {
            index = 0;
        }

        // Returns the current index and stores the next one, wrapping at the end. For example,
        // stored 17 returns 17 and stores 0.
        int returnValue = index++;

        if (index >= COLOR_FILTERS.length) {
            index = 0;
        }

        Settings.setNextRotatingColorIndex(index);

        return returnValue;
    }

    /**
     * Fixes indexes so that they remain inside the safe range
     */
    public static int getSafeColorIndex(int index) {
        // Negative values are mirrored, then wrapped into range: -5 gives 5, -20 gives 2, and 20
        // gives 2.
        if (index < 0) {
            index = -index % COLOR_FILTERS.length;
        } else if (index >= COLOR_FILTERS.length) {
            index = index % COLOR_FILTERS.length;
        }

        return index;
    }

    /**
     * Returns a color filter object at a certain index
     */
    public static ColorFilter getColorFilterAtIndex(int index) {
        index = getSafeColorIndex(index);
        return COLOR_FILTERS[index];
    }

    /**
     * Return a color at a certain index
     */
    public static int getColorAtIndex(int index) {
        index = getSafeColorIndex(index);
        return COLORS[index];
    }
}
