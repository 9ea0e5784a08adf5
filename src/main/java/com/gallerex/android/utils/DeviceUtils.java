package com.gallerex.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;

import com.gallerex.android.InviApplication;

import java.util.Locale;

/**
 * Class contains static utility methods
 * for dealing with the device information
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    private static String sDeviceUuid = null;

    /**
     * Get device's unique id
     * Might return NULL
     *
     * @return
     */
    public static String getDeviceUUID() {
        // The value is cached only once it is non-null. If the first read returns null, the next
        // call queries the setting again.
        if (sDeviceUuid == null) {
            sDeviceUuid = Settings.Secure.getString(InviApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            Logger.i(TAG, "androidID=" + sDeviceUuid);
        }
        return sDeviceUuid;
    }

    /**
     * Returns name of the device build/model
     *
     * @return
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Returns current locale from device's settings as a single string
     *
     * @return
     */
    public static String getDeviceLanguage() {
        // Joins language and country with a hyphen, e.g. "en" and "US" give "en-US". A locale with
        // no country gives "en-".
        String locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        return locale;
    }

    /**
     * Returns the memory class of the device in megabytes, at least 16
     *
     * @return
     */
    public static int getAvailableMemoryInMegabytes() {
        ActivityManager activityManager = (ActivityManager) InviApplication.getInstance().getSystemService(
                Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        Logger.d(TAG, "Available memory: " + (memoryClass) + "MB");
        // Clamps to at least 16 MB. Callers such as the image cache size scale from this value.
        if (memoryClass < 16) {
            memoryClass = 16;
        }
        return memoryClass;
    }

    public static boolean hasJellyBeanMR2() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /**
     * Determines whether application's package is currently associated with the SMS content provider
     * or default sms app on KitKat. This can be used as predicate in functions that depend on
     * the person who calls them to have a default messaging app set
     *
     * @param context
     * @return
     */
    public static boolean isDefaultTextingApp(Context context) {
        if (hasKitKat()) {
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        }

        // Before KitKat there is no default SMS app setting, so every app is treated as the
        // default.
        return true;
    }
}
