/*
 * Parsed form of a message from the web page, with the function name from key f and the parameters
 * from key p. extractEvent builds the event and passes object parameters to
 * JsonUtils.PreLoadImages before returning it.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import android.util.Log;

import de.welsatra.leitstellenspiel.v2.JsonUtils;

import org.json.simple.JSONObject;

public class BridgeEvent {
    public String Name;
    public Object Params;
    public long EventStartTimer;

    public BridgeEvent(String name, Object params) {
        Name = name;
        Params = params;
    }

    public static BridgeEvent extractEvent(JSONObject event) {
        String name ="";
        Object params = null;
        // A non-string f fails the cast, so the method returns null instead of an event. Missing
        // keys simply leave name or params null.
        try {
            name = (String)event.get("f");
            params = event.get("p");
        } catch (Exception e) {
            Log.w("ExtractEvent Exception", e.toString());
            return null;
        }

        if(params != null) {
            // Only object parameters are scanned; arrays and plain values pass through untouched.
            if( params instanceof JSONObject) {
                JsonUtils.PreLoadImages((JSONObject) params);
            }
        }

        return new BridgeEvent(name,params);
    }
}
