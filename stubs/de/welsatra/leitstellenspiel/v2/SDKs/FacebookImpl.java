// Stand-in for the app's wrapper around the Facebook SDK (no file imports its login/events): logs; without Facebook here a login ends cancelled.
package de.welsatra.leitstellenspiel.v2.SDKs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class FacebookImpl {
    private static final String TAG = "FacebookImpl";

    private final List<LoginCallback> loginCallbacks = new ArrayList<>();

    public void addFacebookLoginCallback(LoginCallback callback) {
        loginCallbacks.add(callback);
    }

    public void login(Activity activity, boolean reauthorize) {
        Log.i(TAG, "login requested, no Facebook here: cancelled");
        for (LoginCallback callback : loginCallbacks)
            callback.onCancel();
    }

    public void logValidatedPurchaseEvent(Context context, SkuDetails details) {
        Log.i(TAG, "validated purchase " + (details == null ? null : details.getSku()));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedState) {
    }

    public void onDestroy() {
        loginCallbacks.clear();
    }
}
