/*
 * Starts the attribution library with a callback that keeps the identifier it registers in a
 * static field and sends its log messages and errors to Logcat. getXyIdentifier reads that field
 * and returns null until registration has happened, which ServerTracker checks before sending.
 */
package de.welsatra.leitstellenspiel.v2.SDKs;

import android.app.Application;
import android.util.Log;

import com.dorrefen.xyattribution.XyAttributionInterface;
import com.dorrefen.xyattribution.XyAttributionLib;

/**
 * Starts the attribution library and keeps the identifier it registers for ServerTracker.
 */
public class XyAttributionImpl {
    private static final String TAG = "XyAttribution";

    /**
     * Volatile, so a value written by the library's callback is seen by readers on other threads.
     */
    private static volatile String xyIdentifier;

    public static void init(Application application) {
        XyAttributionLib.getInstance().init(application, new XyAttributionInterface() {
            @Override
            public void registerXyIdentifier(String identifier) {
                // A later registration replaces the earlier identifier.
                xyIdentifier = identifier;
            }

            @Override
            public void logMessage(String message) {
                Log.d(TAG, message);
            }

            @Override
            public void logError(String message, Exception exception) {
                Log.e(TAG, message, exception);
            }
        });
    }

    /**
     * Null until the library has registered an identifier.
     */
    public static String getXyIdentifier() {
        return xyIdentifier;
    }
}
