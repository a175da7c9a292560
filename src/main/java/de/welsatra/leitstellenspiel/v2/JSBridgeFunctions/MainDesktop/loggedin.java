package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import android.content.Intent;
import android.webkit.ValueCallback;

import de.welsatra.leitstellenspiel.v2.DeepLinkParser;
import de.welsatra.leitstellenspiel.v2.EnabledFeatures;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.PlayGamesServicesImpl;
import de.welsatra.leitstellenspiel.v2.PurchasesValidationRetryService;
import de.welsatra.leitstellenspiel.v2.SDKs.ServerTracker;

public class loggedin implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        //user logged in, so no server suggestion prompt is needed
        if(!main.isServerSuggested()){
            main.setIsServerSuggested(true);
        }
        // Play Games association happens only on the change from logged out, so repeated loggedin
        // events skip it. A missing session_id defaults to an empty string.
        if(!main.isLoggedin){
            //associate with playgames
            PlayGamesServicesImpl.associateUserWithServer(main, JsonUtils.GetStringByKeyOrDefault("session_id",event.Params,""));
        }

        // Set only after the check above, which needs the previous value.
        main.isLoggedin = true;
        main.setSettingButtonVisibility();

        //set user_has_buildings flag
        main.mUserHasBuildings = Boolean.parseBoolean(JsonUtils.GetStringByKeyOrDefault("user_has_buildings", event.Params, "false"));
        //hide the logged out panel
        main.showLoggedOutPanel(false);
        //set session_id from Lss
        main.sessionId = JsonUtils.GetStringByKey("session_id", event.Params);
        // Also mirrored into the static feature state.
        EnabledFeatures.sessionId = main.sessionId;

        //User appsflyer id when logged in
        ServerTracker.trackAppsfylerId(main, main.sessionId);
        //User xy id when logged in
        ServerTracker.trackXyId(main, main.sessionId);

        //handle deeplinks for events; show event info alert
        String eventName = DeepLinkParser.Companion.getEventName(main);
        if (eventName != null) {
            // Backslashes are doubled before quotes are escaped, so the added escapes are not
            // doubled again. For example, it's becomes it\'s.
            String escapedEventName = eventName.replace("\\", "\\\\").replace("'", "\\'");
            main.executeJs("showEventInfo('" + escapedEventName + "');", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // Only the result "true" clears the stored event name; otherwise it is kept
                    // for a later login.
                    if (s.equals("true")) {
                        //success, remove the stored event name
                        DeepLinkParser.Companion.saveEventName(main, null);
                    }
                }
            });
        }

        //retry validation service for purchases every 20 minutes
        long now = System.currentTimeMillis();
        // -1 means no retry has been started yet, so the first login starts the service at once.
        if (EnabledFeatures.lastPurchaseValidationRetryTime == -1) {
            EnabledFeatures.lastPurchaseValidationRetryTime = now;
            main.startService(new Intent(main, PurchasesValidationRetryService.class));
        } else {
            // 1000 * 60 * 20 = 1,200,000 ms, or 20 minutes. Retries happen only on a login event
            // after that gap.
            if (now >= (EnabledFeatures.lastPurchaseValidationRetryTime + 1000 * 60 * 20)) {
                //now is past time for next retry
                EnabledFeatures.lastPurchaseValidationRetryTime = now;
                main.startService(new Intent(main, PurchasesValidationRetryService.class));
            }
        }
    }
}
