/*
 * Keeps app-wide flags and values in static fields and copies three of them, the two booleans and
 * sessionId, into and out of a saved-state Bundle. recommendedAppVersion, enabledWebMap and
 * lastPurchaseValidationRetryTime are not saved. On restore, a missing key keeps the current
 * value, and both methods ignore a null bundle.
 */
package de.welsatra.leitstellenspiel.v2;

import android.os.Bundle;

public class EnabledFeatures {
    public static boolean injectServerSelection = false;
    public static boolean directPlayRollback = false;
    public static AppVersion recommendedAppVersion = null;
    public static boolean enabledWebMap = false;

    public static String sessionId = "";

    public static long lastPurchaseValidationRetryTime = -1;

    public static void onSaveInstanceState(Bundle bundle) {
        if (bundle == null) return;
        bundle.putBoolean("injectServerSelection", injectServerSelection);
        bundle.putBoolean("directPlayRollback", directPlayRollback);
        bundle.putString("sessionId", sessionId);
    }

    public static void onRestoreInstanceState(Bundle bundle) {
        if (bundle == null) return;
        injectServerSelection = bundle.getBoolean("injectServerSelection", injectServerSelection);
        directPlayRollback = bundle.getBoolean("directPlayRollback", directPlayRollback);
        sessionId = bundle.getString("sessionId", sessionId);
    }
}
