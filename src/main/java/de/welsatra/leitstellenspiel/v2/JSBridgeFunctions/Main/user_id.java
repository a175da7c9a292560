/*
 * Records the logged-in user's id. A non-negative user_id is saved in the app's private
 * preferences and handed to the AppsFlyerImpl, SentrySDK and Helpshift metadata helpers. A
 * negative id is only logged.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import android.content.Context;
import android.content.SharedPreferences;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.SDKs.AppsFlyerImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftMetaData;
import de.welsatra.leitstellenspiel.v2.SDKs.SentrySDK;
import de.welsatra.leitstellenspiel.v2.URLBuilder;

public class user_id implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        long userId = JsonUtils.GetLongByKey("user_id", event.Params);
        // Zero counts as valid; only negative values, for example -1, reach the log branch.
        if (userId >= 0) {
            //store user_id in sharedpreferences
            SharedPreferences sharedPreferences = main.getSharedPreferences(main.getString(R.string.main_sharedpref), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("user_id", userId);
            // apply writes the preference asynchronously, so the tracking calls below do not wait
            // for storage.
            editor.apply();

            AppsFlyerImpl.trackUserID(userId);
            //track user in Sentry
            String domain = URLBuilder.GetDomain(main);
            // The domain from URLBuilder is sent to Sentry tracking together with the id.
            SentrySDK.trackUserID(domain, userId);

            // The shared Helpshift metadata object is updated in place. Email and name are read
            // from the event only here, so an invalid id leaves them untouched.
            HelpShiftMetaData metaData = HelpShiftImpl.metaData;
            metaData.setUserId(userId);
            metaData.setUserEmail(JsonUtils.GetStringByKey("user_email", event.Params));
            metaData.setUserName(JsonUtils.GetStringByKey("user_name", event.Params));

        } else {
            main.log("user_id is invalid: " + userId);
        }
    }
}
