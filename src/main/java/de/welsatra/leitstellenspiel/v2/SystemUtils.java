/*
 * Static helpers that read the device's screen size class, OS release, maker and model, and the
 * app's own version name and version code from the build config.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class SystemUtils {

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        // The screenLayout field packs several layout flags together, so the mask keeps only the
        // size bits before they are compared.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        // Maker and model joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * "x.y.z", optionally followed by "-" and a suffix.
     */
    public static String getClientVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getClientBuildNumber() {
        // The integer version code is returned as its decimal string.
        return String.valueOf(BuildConfig.VERSION_CODE);
    }
}
