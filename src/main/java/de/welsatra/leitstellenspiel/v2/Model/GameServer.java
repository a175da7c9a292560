/*
 * Describes one game server: its name, id, main and login URLs, locale, flag image URL, start map
 * position, client location, several feature flags and a settings object. CreateGameServerFromJson
 * reads these from JSON, and toJson writes them back under the same keys, so a stored server can
 * be read again with the same values. equals compares only the ids when both are non-empty; when
 * either id is empty, it compares name and main URL instead. copyParameters takes the position,
 * flags and settings of another instance but keeps this one's name, id, URLs, locale and flag.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import android.content.Context;

import de.welsatra.leitstellenspiel.v2.URLBuilder;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    private String name;
    private String id;
    private String mainUrl;
    private String loginUrl;
    private Locale locale;
    private String flag;
    /**
     * These defaults apply only to servers made with the six-argument constructor. The JSON
     * factory passes values of its own, falling back to the same 0.0 and false when a key is
     * absent.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private Boolean useUserLocation = false;
    private Double userLatitude = 0.0;
    private Double userLongitude = 0.0;
    private Boolean suggestedByRegionCode = false;
    private Boolean videoRewardsEnabled = false;
    private Boolean showFayeIndicator = false;

    /**
     * Starts as an empty object, so getSettings and toJson have an object to work with even after
     * the six-argument constructor.
     */
    private JSONObject settings = new JSONObject();

    public static String SETTINGS_COINS_A_CREDITS = "enable_coins_and_credits_bar";
    public static String SETTINGS_NEW_USER_VIEW_ENABLED = "enable_new_user_view";
    public static String SETTINGS_FILTER_OPTIONS = "enable_map_filter";
    public static String SETTINGS_PUSH_SETTINGS_ENABLED = "enable_push_settings";

    /**
     * A null or empty string yields null instead of a server. Any other text must parse as a JSON
     * object, or a JSONException is thrown.
     */
    public static GameServer CreateGameServerFromJson(String json) throws MalformedURLException, JSONException {
        if (json != null && !json.isEmpty()) {
            return CreateGameServerFromJson(new JSONObject(json));
        }
        else {
            return null;
        }
    }

    public static GameServer CreateGameServerFromJson(JSONObject jsonObject) throws MalformedURLException, JSONException {
        // getString throws JSONException when name, url, language_code, country_code or flag_url
        // is missing, so all five keys are required. The remaining keys are optional.
        String name = jsonObject.getString("name");
        // A missing id becomes the empty string, which equals and hashCode treat as no id.
        String id = jsonObject.optString("id", "");
        String url = jsonObject.getString("url");
        // A missing loginUrl stays null, and getLoginUrlWithDefaultParams then returns null.
        String loginUrl = jsonObject.optString("loginUrl", null);
        Locale locale = new Locale(jsonObject.getString("language_code"), jsonObject.getString("country_code"));
        String flag = jsonObject.getString("flag_url");
        // optDouble and optBoolean fall back to 0.0 and false when a key is absent or its value
        // can't be read as that type.
        Double latitude = jsonObject.optDouble("start_position_lat", 0.0);
        Double longitude = jsonObject.optDouble("start_position_long", 0.0);
        Boolean locationActive = jsonObject.optBoolean("client_location_active", false);
        Double clientLatitude = jsonObject.optDouble("client_lat", 0.0);
        Double clientLongitude = jsonObject.optDouble("client_long", 0.0);
        Boolean suggestedByRegionCode = jsonObject.optBoolean("suggested_by_region_code", false);
        Boolean videoRewardsEnabled = jsonObject.optBoolean("iron_source_enabled", false);
        Boolean showFayeIndicator = jsonObject.optBoolean("show_faye_indicator", false);
        // An absent settings key, or one that isn't an object, gives an empty settings object, so
        // settings is never null after this factory.
        JSONObject settingsForUser = jsonObject.optJSONObject("settings");
        if(settingsForUser == null){
            settingsForUser = new JSONObject();
        }
        return new GameServer(name, id, url, loginUrl, locale, flag, latitude, longitude, locationActive, clientLatitude, clientLongitude, suggestedByRegionCode, videoRewardsEnabled, showFayeIndicator, settingsForUser);
    }

    public GameServer(String name, String id, String mainUrl, String loginUrl, Locale locale, String flag) {
        this.name = name;
        this.id = id;
        this.mainUrl = mainUrl;
        this.loginUrl = loginUrl;
        this.locale = locale;
        this.flag = flag;
    }

    public GameServer(String name, String id, String mainUrl, String loginUrl, Locale locale, String flag, Double latitude, Double longitude, Boolean locationActive, Double clientLatitude, Double clientLongitude, Boolean suggestedByRegionCode, Boolean videoRewardsEnabled, Boolean showFayeIndicator, JSONObject settingsForUser) {
        this.name = name;
        this.id = id;
        this.mainUrl = mainUrl;
        this.loginUrl = loginUrl;
        this.locale = locale;
        this.flag = flag;
        this.latitude = latitude;
        this.longitude = longitude;
        this.userLatitude = clientLatitude;
        this.userLongitude = clientLongitude;
        this.useUserLocation = locationActive;
        this.suggestedByRegionCode = suggestedByRegionCode;
        this.videoRewardsEnabled = videoRewardsEnabled;
        this.showFayeIndicator = showFayeIndicator;
        this.settings = settingsForUser;
    }

    /**
     * Writes the keys CreateGameServerFromJson reads, so passing the result back rebuilds a server
     * with the same values. A null loginUrl leaves that key out, which the factory reads back as
     * null again. locale must be set, because its language and country are read here.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("id", id);
        jsonObject.put("url", mainUrl);
        jsonObject.put("loginUrl", loginUrl);
        jsonObject.put("language_code", locale.getLanguage())
                .put("country_code", locale.getCountry());
        jsonObject.put("flag_url", flag);
        jsonObject.put("start_position_lat", latitude)
                .put("start_position_long", longitude);
        jsonObject.put("client_location_active", useUserLocation);
        jsonObject.put("client_lat", userLatitude)
                .put("client_long", userLongitude);
        jsonObject.put("suggested_by_region_code", suggestedByRegionCode);
        jsonObject.put("iron_source_enabled", videoRewardsEnabled);
        jsonObject.put("show_faye_indicator", showFayeIndicator);
        jsonObject.put("settings", settings);
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GameServer)) return false;
        GameServer that = (GameServer) o;
        // Ids are compared alone only when both are non-empty. For example, a server with id "",
        // name "A" and main URL U equals one with id "7", name "A" and URL U. Servers with ids "7"
        // and "8" differ even when name and URL match.
        if(this.id.equals("") || that.id.equals("")){
            // if the id is not set
            return (Objects.equals(getName(), that.getName()) &&
                    Objects.equals(getMainUrl(), that.getMainUrl()));
        } else {
            return this.id.equals(that.id);
        }
    }

    /**
     * Follows equals: the id when one is set, otherwise name and main URL.
     */
    @Override
    public int hashCode() {
        return id.equals("") ? Objects.hash(getName(), getMainUrl()) : id.hashCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getShowFayeIndicator() {
        return showFayeIndicator;
    }

    public void setShowFayeIndicator(Boolean showFayeIndicator) {
        this.showFayeIndicator = showFayeIndicator;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
    }

    public Boolean getSuggestedByRegionCode() {
        return suggestedByRegionCode;
    }

    public void setSuggestedByRegionCode(Boolean suggestedByRegionCode) {
        this.suggestedByRegionCode = suggestedByRegionCode;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Boolean getUseUserLocation() {
        return useUserLocation;
    }

    public void setUseUserLocation(Boolean useUserLocation) {
        this.useUserLocation = useUserLocation;
    }

    public Double getUserLatitude() {
        return userLatitude;
    }

    public void setUserLatitude(Double userLatitude) {
        this.userLatitude = userLatitude;
    }

    public Double getUserLongitude() {
        return userLongitude;
    }

    public void setUserLongitude(Double userLongitude) {
        this.userLongitude = userLongitude;
    }

    public Boolean getVideoRewardsEnabled() {
        return videoRewardsEnabled;
    }

    public void setVideoRewardsEnabled(Boolean videoRewardsEnabled) {
        this.videoRewardsEnabled = videoRewardsEnabled;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    /**
     * Appends the parameters from URLBuilder.GetURLParams with the matching separator. A login URL
     * ending in /login becomes /login? followed by them, while /login?a=1 becomes /login?a=1&
     * followed by them. Without a login URL the result is null.
     */
    public String getLoginUrlWithDefaultParams(Context context) {
        if(loginUrl != null){
            String loginUrlFull = loginUrl;
            if(loginUrlFull.contains("?")){
                loginUrlFull += "&";
            } else {
                loginUrlFull += "?";
            }
            loginUrlFull += URLBuilder.GetURLParams(context);
            return loginUrlFull;
        } else {
            return null;
        }
    }

    /**
     * Copies the position, client location, feature flags and settings of otherServer, leaving
     * name, id, URLs, locale and flag as they are. The settings object is shared by reference, so
     * later changes to it through either server show in both.
     */
    public void copyParameters(GameServer otherServer) {
        this.latitude = otherServer.latitude;
        this.longitude = otherServer.longitude;
        this.userLatitude = otherServer.userLatitude;
        this.userLongitude = otherServer.userLongitude;
        this.useUserLocation = otherServer.useUserLocation;
        this.suggestedByRegionCode = otherServer.suggestedByRegionCode;
        this.videoRewardsEnabled = otherServer.videoRewardsEnabled;
        this.showFayeIndicator = otherServer.showFayeIndicator;
        this.settings = otherServer.settings;
    }
}
