// Stand-in for the Facebook SDK (vendor SDK, needs its servers): initialising only logs.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    public static void fullyInitialize() {
        Log.i("FacebookSdk", "fullyInitialize");
    }
}
