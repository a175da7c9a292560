/*
 * Finds the game server to play on and reports it through ServerLoadingListener.serverLoaded.
 * loadGameServer fetches the routing service's world list. parseJSON turns that list into servers,
 * reads feature flags and stores the list as the available servers. When the request fails, the
 * JSON is unusable or no server parses, tryGameServerListFallback uses the stored list and then
 * the bundled list. Each path ends with exactly one serverLoaded call, and a stored preferred
 * server wins over the first listed one. If nothing is usable, the result is marked unsuccessful
 * with no server.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingUtils {

    /**
     * @param context for creating the Request
     * @param loadingListener  will be informed, when the Request has finished
     */
    public static void loadGameServer(final Context context, final ServerLoadingListener loadingListener) {
        // The flavor decides the routing URL, and a built-in address is used when it returns null.
        String routingUrl = FlavorHelper.Companion.getRoutingServiceURL(context);
        if(routingUrl == null) {
            routingUrl = "https://routing.example/api/v1/routing";
        }

        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, routingUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response is parsed first, which already notifies the listener, and the
                // one-off queue is stopped afterwards.
                parseJSON(context, loadingListener, response);
                queue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP error skips parsing and goes straight to the stored or
                // bundled lists.
                queue.stop();
                tryGameServerListFallback(context, loadingListener);
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept-Language", LocaleHelper.toRFC2616(LocaleHelper.getSystemLocale()));
                return headers;
            }
        };

        // Caching is off, so a stale world list is never served from Volley's cache.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * @param loadedListener will be informed about the parsing result
     * @param jsonString that is parsed
     *
     * creates GameServers from valid json, or falls back to the stored or bundled server lists otherwise
     */
    private static void parseJSON(final Context context, final ServerLoadingListener loadedListener, final String jsonString) {
        try {
            JSONObject dataJsonObj = new JSONObject(jsonString);
            // getJSONArray throws when "worlds" is missing or not an array, and that sends control
            // to the fallback in the catch below.
            JSONArray freeServerArray = dataJsonObj.getJSONArray("worlds");
            ArrayList<GameServer> serverList = new ArrayList<>();
            for (int i = 0; i < freeServerArray.length(); i++) {
                JSONObject parentObject = freeServerArray.getJSONObject(i);
                // Entries that CreateGameServerFromJson rejects with null are skipped, so a
                // response where every entry is rejected leaves the list empty.
                GameServer server = GameServer.CreateGameServerFromJson(parentObject);
                if(server != null) {
                    serverList.add(server);
                }

                // Flag images are preloaded while parsing, for each server that has a flag.
                if(server != null && server.getFlag() != null)
                    Utils.preLoadImage(server.getFlag());
            }

            // These flags are set only on this path; when the routing request or parsing fails,
            // they keep their earlier values.
            EnabledFeatures.injectServerSelection = dataJsonObj.optBoolean("inject_server_selection", false);
            EnabledFeatures.directPlayRollback = dataJsonObj.optBoolean("direct_play_rollback", false);

            JSONArray iosVersion = dataJsonObj.optJSONArray("recommended_version_ios");
            // Only an array of exactly three entries is used, such as [a, b, c] giving
            // AppVersion(a, b, c); a non-integer entry throws, is caught, and leaves the earlier
            // recommended version in place.
            if(iosVersion != null && iosVersion.length() == 3) {
                try{
                    int major = iosVersion.getInt(0);
                    int minor = iosVersion.getInt(1);
                    int patch = iosVersion.getInt(2);
                    EnabledFeatures.recommendedAppVersion = new AppVersion(major, minor, patch);
                }
                catch (Exception ex){
                }
            }

            if (serverList.size() >= 1) {
                ServerUtilities.setAvailableServers(context, serverList.toArray(new GameServer[0]));

                GameServer preferredServer = ServerUtilities.getPreferredServer(context);

                GameServer selectedServer;
                if (preferredServer != null) {
                    // indexOf relies on GameServer.equals; a match passes the freshly parsed entry
                    // to copyParameters on the stored preferred server.
                    int index = serverList.indexOf(preferredServer);
                    if (index >= 0 && index < serverList.size() && serverList.get(index) != null) {
                        preferredServer.copyParameters(serverList.get(index));
                    }
                    // The preferred server is selected even when the new list does not contain it.
                    selectedServer = preferredServer;

                    loadedListener.serverLoaded(new ServerLoadingResult(true, selectedServer));
                } else {
                    // With no preferred server, the first entry of the routing list is chosen.
                    selectedServer = serverList.get(0);
                    loadedListener.serverLoaded(new ServerLoadingResult(true, selectedServer));

                }
            } else {
                tryGameServerListFallback(context, loadedListener);
            }
        } catch (final Exception jsonException) {
            Log.i("App", "Error parsing data" + jsonException.getMessage());
            // This also catches exceptions thrown by the listener's serverLoaded, which would then
            // reach the fallback and a second serverLoaded call.
            tryGameServerListFallback(context, loadedListener);
        }
    }

    /**
     * Order: the stored list, unless it is missing, empty or has a null first entry; then the
     * bundled fallback list; then a failed result. In each successful case the preferred server
     * wins over the list's first entry; for example, a stored list [A, B] with no preferred server
     * selects A.
     */
    private static void tryGameServerListFallback(final Context context, final ServerLoadingListener listener){
        GameServer[] persistedServerList = ServerUtilities.loadStoredServers(context);
        if(persistedServerList != null && persistedServerList.length > 0) {
            // A null first entry makes the stored list count as unusable, so the bundled list is
            // used instead.
            if (persistedServerList[0] == null) {
                GameServer[] fallbackServerList = ServerUtilities.loadFallbackGameServers(context);

                if(fallbackServerList != null && fallbackServerList.length > 0 && fallbackServerList[0] != null) {
                    ServerUtilities.setAvailableServers(context, fallbackServerList);

                    GameServer preferredServer = ServerUtilities.getPreferredServer(context);
                    GameServer selectedServer = preferredServer == null ? fallbackServerList[0] : preferredServer;

                    listener.serverLoaded(new ServerLoadingResult(true, selectedServer));
                } else {
                    listener.serverLoaded(new ServerLoadingResult(false, null));
                }
            } else {

                // The stored list is set as the available servers, just as a freshly routed list
                // would be.
                ServerUtilities.setAvailableServers(context, persistedServerList);

                GameServer preferredServer = ServerUtilities.getPreferredServer(context);
                GameServer selectedServer = preferredServer == null ? persistedServerList[0] : preferredServer;

                listener.serverLoaded(new ServerLoadingResult(true, selectedServer));
            }
        } else {

            // No stored list at all, so the bundled servers are the last option before failing.
            GameServer[] fallbackServerList = ServerUtilities.loadFallbackGameServers(context);

            if(fallbackServerList != null && fallbackServerList.length > 0 && fallbackServerList[0] != null) {
                ServerUtilities.setAvailableServers(context, fallbackServerList);

                GameServer preferredServer = ServerUtilities.getPreferredServer(context);
                GameServer selectedServer = preferredServer == null ? fallbackServerList[0] : preferredServer;

                listener.serverLoaded(new ServerLoadingResult(true, selectedServer));
            } else {
                // Reports failure with no server, which makes LoadingActivity show its retry
                // dialog.
                listener.serverLoaded(new ServerLoadingResult(false, null));
            }
        }
    }


    /**
     * Empty callback for a finished server load.
     * @param successful if loading was successful
     * @param location the loaded GameServer or null if none was loaded
     */
    void serverLoaded(boolean successful, GameServer location) { /* do nothing */ }
}
