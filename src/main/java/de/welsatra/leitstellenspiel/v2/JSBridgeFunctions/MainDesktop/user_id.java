/*
 * Takes the user id sent by the web page, stores it in the app's private shared preferences and
 * hands it to the AppsFlyer and Sentry wrappers. A negative id is only logged.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import android.content.Context;
import android.content.SharedPreferences;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.SDKs.AppsFlyerImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.SentrySDK;
import de.welsatra.leitstellenspiel.v2.URLBuilder;

public class user_id implements JSBridgeFunctionInterface_MainDesktop {
    @Override
    public void function(final MainDesktop mainDesktop, final BridgeEvent event) {
        long userId = JsonUtils.GetLongByKey("user_id", event.Params);

        // Zero is accepted; only negative values take the logging branch.
        if(userId >= 0) {
            SharedPreferences.Editor editor = mainDesktop.getSharedPreferences(mainDesktop.getString(R.string.main_sharedpref), Context.MODE_PRIVATE).edit();
            editor.putLong("user_id",userId);
            // apply() makes the value visible in memory at once and writes it to disk in the
            // background.
            editor.apply();

            AppsFlyerImpl.trackUserID(userId);
            // Sentry receives the current domain from URLBuilder along with the id.
            SentrySDK.trackUserID(URLBuilder.GetDomain(mainDesktop),userId);

        } else {
            mainDesktop.log("user_id is invalid: "+userId);
        }
    }
}
