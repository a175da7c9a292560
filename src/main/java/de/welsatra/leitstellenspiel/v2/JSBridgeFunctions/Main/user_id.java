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
        long user_id = JsonUtils.GetLongByKey("user_id", event.Params);
        // Zero is accepted. A negative id is only logged, and nothing is stored or tracked.
        if (user_id >= 0) {
            //store user_id in sharedpreferences
            SharedPreferences sharedPreferences = main.getSharedPreferences(main.getString(R.string.main_sharedpref), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("user_id", user_id);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();

            // Tracking runs only after the id has been stored locally.
            AppsFlyerImpl.trackUserID(user_id);
            //track user in Sentry
            String domain = URLBuilder.GetDomain(main);
            SentrySDK.trackUserID(domain, user_id);

            // Updates the static help-desk metadata in place, so later readers see this user's id,
            // email and name.
            HelpShiftMetaData md = HelpShiftImpl.metaData;
            md.setUserId(user_id);
            md.setUserEmail(JsonUtils.GetStringByKey("user_email", event.Params));
            md.setUserName(JsonUtils.GetStringByKey("user_name", event.Params));

        } else {
            main.log("user_id is invalid: " + user_id);
        }
    }
}
