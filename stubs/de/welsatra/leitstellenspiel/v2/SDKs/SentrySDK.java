// Stand-in for the app's wrapper around the Sentry crash-report SDK (no file imports it): logs, keeps the tracked user and the last captured crash.
package de.welsatra.leitstellenspiel.v2.SDKs;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;

public class SentrySDK {
    private static final String TAG = "SentrySDK";
    private static final String DOMAIN_KEY = "SentrySDK.domain";
    private static final String USER_ID_KEY = "SentrySDK.userId";

    private static String domain;
    private static long userId = -1;
    private static Throwable lastCapture;

    public static void init(Application application) {
        Log.i(TAG, "init " + application.getPackageName());
    }

    public static void onSaveInstanceState(Bundle outState) {
        outState.putString(DOMAIN_KEY, domain);
        outState.putLong(USER_ID_KEY, userId);
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        domain = savedInstanceState.getString(DOMAIN_KEY);
        userId = savedInstanceState.getLong(USER_ID_KEY, -1);
    }

    public static void trackUserID(String domain, long userId) {
        SentrySDK.domain = domain;
        SentrySDK.userId = userId;
        Log.i(TAG, "user " + userId + " on " + domain);
    }

    public static void captureJSError(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
            Log.w(TAG, "JS error " + consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
    }

    public static void capture(Throwable exception) {
        lastCapture = exception;
        Log.e(TAG, "crash report for user " + userId + " on " + domain, exception);
    }

    public static Throwable getLastCaptureForTest() {
        return lastCapture;
    }
}
