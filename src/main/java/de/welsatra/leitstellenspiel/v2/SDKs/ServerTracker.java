/*
 * Posts form parameters to paths under the domain from URLBuilder, with the player identified by a
 * session cookie built from the given session id. Each public call builds its parameters and goes
 * through post, which queues one uncached request on the shared Volley queue. Only
 * removeFromRateLoop passes a handler. The tracking calls ignore both the response and any error.
 */
package de.welsatra.leitstellenspiel.v2.SDKs;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.welsatra.leitstellenspiel.v2.CompletionHandler;
import de.welsatra.leitstellenspiel.v2.SharedPreferencesHelper;
import de.welsatra.leitstellenspiel.v2.URLBuilder;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports tracking ids and rating choices to the game server under the player's session.
 */
public class ServerTracker {

    /**
     * Sends the AppsFlyer id together with the player's opt-out choice.
     */
    public static void trackAppsfylerId(Context context, String sessionId) {
        Map<String, String> params = new HashMap<>();
        params.put("appsflyer_id", AppsFlyerImpl.getAppsFlyerUID(context));
        // String.valueOf turns the stored flag into "true" or "false".
        params.put("opt_out", String.valueOf(SharedPreferencesHelper.Companion.getAppsFlyerOptOut()));
        post(context, "/api/tracking/appsflyer", sessionId, params, null);
    }

    /**
     * Sends nothing while the attribution library has not registered an id yet.
     */
    public static void trackXyId(Context context, String sessionId) {
        String xyId = XyAttributionImpl.getXyIdentifier();
        // The id is set later by XyAttributionImpl's callback. A call made before that sends
        // nothing, and nothing here tries again.
        if (xyId == null) return;
        Map<String, String> params = new HashMap<>();
        params.put("xy_id", xyId);
        post(context, "/api/tracking/xy", sessionId, params, null);
    }

    /**
     * The handler runs once the server answered, whether with success or an error.
     */
    public static void removeFromRateLoop(Activity activity, String sessionId, CompletionHandler handler) {
        // Sends an empty parameter map, so the session cookie alone tells the server which player
        // to remove.
        post(activity, "/api/rate_loop/remove", sessionId, new HashMap<String, String>(), handler);
    }

    private static void post(Context context, String path, final String sessionId, final Map<String, String> params, final CompletionHandler handler) {
        StringRequest request = new StringRequest(Request.Method.POST, URLBuilder.GetDomain(context) + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Runs the same handler as the error path, so the caller goes on whether
                        // the request worked or not.
                        if (handler != null) handler.handle();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (handler != null) handler.handle();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // The only header sent; a session id of "abc" gives the header "Cookie:
                // _session_id=abc".
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "_session_id=" + sessionId);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these as the POST body.
                return params;
            }
        };
        // Stops Volley's cache from answering a repeated POST to the same URL with a stored
        // response, so each report goes out over the network.
        request.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }
}
