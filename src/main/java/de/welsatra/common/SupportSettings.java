/*
 * Holds three URL strings and turns them into a JSON object string and back, using the field names
 * as keys. toJson writes each field. fromJson reads each key back and leaves a field null when its
 * key is absent, so a round trip keeps both set and null values. The routingServiceURL field is
 * exposed through getters and setters with an MC suffix, while its JSON key has no suffix.
 */
package de.welsatra.common;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportSettings {

    private String routingServiceURL;
    private String routingServiceURLPC;
    private String baseDispatcherURL;

    /**
     * Leaves all three URLs null, which is also what fromJson returns for an empty JSON object.
     */
    public SupportSettings(){
        routingServiceURL = null;
        routingServiceURLPC = null;
        baseDispatcherURL = null;
    }

    public SupportSettings(String routingServiceURL, String routingServiceURLPC, String baseDispatcherURL) {
        this.routingServiceURL = routingServiceURL;
        this.routingServiceURLPC = routingServiceURLPC;
        this.baseDispatcherURL = baseDispatcherURL;
    }

    /**
     * JSONObject.put drops a key whose value is null, so unset fields are left out of the output
     * instead of being written as null.
     */
    public String toJson() throws JSONException {

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("routingServiceURL", routingServiceURL);
        jsonBody.put("routingServiceURLPC", routingServiceURLPC);
        jsonBody.put("baseDispatcherURL", baseDispatcherURL);

        return jsonBody.toString();
    }

    public static SupportSettings fromJson(String json) throws JSONException {
        JSONObject jsonBody = new JSONObject(json);

        // A null fallback makes a missing key read as null rather than an empty string, so absent
        // and unset fields look the same to callers.
        String routingServiceURL = jsonBody.optString("routingServiceURL", null);
        String routingServiceURLPC = jsonBody.optString("routingServiceURLPC", null);
        String baseDispatcherURL = jsonBody.optString("baseDispatcherURL", null);

        return new SupportSettings(routingServiceURL, routingServiceURLPC, baseDispatcherURL);
    }

    /**
     * Returns routingServiceURL under the MC name, while toJson and fromJson use the key without
     * the suffix.
     */
    public String getRoutingServiceURLMC() {
        return routingServiceURL;
    }

    public String getRoutingServiceURLPC() {
        return routingServiceURLPC;
    }

    public void setRoutingServiceURLMC(String routingServiceURL) {
        this.routingServiceURL = routingServiceURL;
    }

    public void setRoutingServiceURLPC(String routingServiceURLPC) {
        this.routingServiceURLPC = routingServiceURLPC;
    }

    public void setBaseDispatcherURL(String baseDispatcherURL) {
        this.baseDispatcherURL = baseDispatcherURL;
    }

    public String getBaseDispatcherURL() {
        return baseDispatcherURL;
    }
}
