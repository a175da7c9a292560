/*
 * Brings Main into its logged-in state when the page reports a login. It marks the server as
 * suggested, links the session with play games on the first event, shows settings, records whether
 * the user has buildings and starts push setup. Unless the map is selecting a location, it also
 * picks the start tab, sets panels and HUD, and asks for location or notification permission. It
 * then stores the session id for tracking and replays a pending deep-link event. Finally it starts
 * the purchase validation retry service at most once per twenty minutes.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;

import org.json.JSONObject;

import de.welsatra.leitstellenspiel.v2.DeepLinkParser;
import de.welsatra.leitstellenspiel.v2.EnabledFeatures;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.LoggedInSegments;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.PlayGamesServicesImpl;
import de.welsatra.leitstellenspiel.v2.PurchasesValidationRetryService;
import de.welsatra.leitstellenspiel.v2.SDKs.ServerTracker;

public class loggedin implements JSBridgeFunctionInterface_Main {
    @Override
    public void function(final Main context, BridgeEvent bridgeEvent) {
        if (!context.isServerSuggested()) {
            context.setIsServerSuggested(true);
        }

        // Checked before isLoggedin is set below, so the association runs only on the first
        // loggedin event of a login. A missing session_id becomes the empty string.
        if (!context.isLoggedin) {
            String sessionID = JsonUtils.GetStringByKeyOrDefault("session_id", bridgeEvent.Params, "");
            PlayGamesServicesImpl.associateUserWithServer(context,sessionID);
        }

        context.isLoggedin = true;
        context.setSettingButtonVisibility();

        // The flag arrives as a string. parseBoolean is true only for "true" (case ignored), so a
        // missing key or any other text means false.
        context.mUserHasBuildings = Boolean.parseBoolean(JsonUtils.GetStringByKeyOrDefault("user_has_buildings", bridgeEvent.Params, "false"));

        context.initFCM();
        // Wir ignorieren den loggedin Event beim Wählen eines Standortes
        if (!context.IsMapInSelectMode()) {
            context.startNewUserTimer();
            LoggedInSegments startSegments = LoggedInSegments.fromJSValue(JsonUtils.GetStringByKey("start_view", bridgeEvent.Params));
            // The server's start_view is applied once, guarded by mShownStartView. Later events
            // reselect whichever logged-in button is currently selected.
            if(startSegments != null && !context.mShownStartView){

                context.mShownStartView = true;

                context.selectLoggedInButton(startSegments.getButtonId());

            }else{
                context.selectLoggedInButton(context.getSelectedLoggedInButton());
            }
            Boolean hideFAQButton = Boolean.parseBoolean(JsonUtils.GetStringByKey("hide_faq_button", bridgeEvent.Params));
            context.showHelpshiftButton(!hideFAQButton);
            context.queryUserLocation = Boolean.parseBoolean(JsonUtils.GetStringByKey("query_user_location", bridgeEvent.Params));

            // Location and notification prompts are alternatives here. When location is queried,
            // the FCM request is skipped. When it isn't, the map moves to the start position
            // stored by map_move, if there is one.
            if (context.queryUserLocation) {
                context.locationHandler.checkLocationPermission(context, context);
            } else if(context.mMapStartPosition != null){
                context.mapMove(false);
            }

            if (!context.queryUserLocation)
                context.requestFCMPermission();

            context.showLoggedInPanel(true);
            context.showLoggedOutPanel(false);

            context.setHudVisibility(View.VISIBLE);

            // session_id is read again, this time without the empty default used above, and shared
            // with EnabledFeatures and both tracking calls.
            context.sessionId = JsonUtils.GetStringByKey("session_id",bridgeEvent.Params);
            EnabledFeatures.sessionId = context.sessionId;
            ServerTracker.trackAppsfylerId(context, context.sessionId);
            ServerTracker.trackXyId(context, context.sessionId);
            final String eventName = DeepLinkParser.Companion.getEventName(context);
            // The stored deep-link event name is cleared only when showEventInfo returns the
            // string "true". An unhandled event stays stored and is offered again on the next
            // loggedin.
            if(eventName != null) {
                // event name comes from a deep link, so it is passed as a quoted JS string literal
                context.executeJs("showEventInfo(" + JSONObject.quote(eventName) + ");", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (s.equals("true")) {
                            DeepLinkParser.Companion.saveEventName(context, null);
                        }
                    }
                });
            }
        }

        long ts = System.currentTimeMillis();

        // -1 means no retry time has been recorded yet, so the service starts at once.
        if(EnabledFeatures.lastPurchaseValidationRetryTime == -1){
            EnabledFeatures.lastPurchaseValidationRetryTime = ts;
            context.startService(new Intent(context, PurchasesValidationRetryService.class));
        }
        else if(ts >= EnabledFeatures.lastPurchaseValidationRetryTime + 1200000L){
            EnabledFeatures.lastPurchaseValidationRetryTime = ts;
            context.startService(new Intent(context, PurchasesValidationRetryService.class));
        }
    }
}
