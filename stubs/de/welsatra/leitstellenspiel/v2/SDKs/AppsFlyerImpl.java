// Stand-in for the app's wrapper around the AppsFlyer attribution SDK (no file imports that SDK): logs.
package de.welsatra.leitstellenspiel.v2.SDKs;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

public class AppsFlyerImpl {
    private static final String TAG = "AppsFlyerImpl";
    private static final String uid = java.util.UUID.randomUUID().toString();

    public static void init(Application application) {
        Log.i(TAG, "init " + application.getPackageName());
    }

    /** The id the attribution SDK would give this install. */
    public static String getAppsFlyerUID(Context context) {
        return uid;
    }

    public static void trackUserID(long userId) {
        Log.i(TAG, "user " + userId);
    }

    public static void trackPurchase(Context context, SkuDetails details) {
        Log.i(TAG, "purchase " + (details == null ? null : details.getSku() + " " + details.getPriceAmountMicros() + " " + details.getPriceCurrencyCode()));
    }
}
