package de.welsatra.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

/**
 * Stores SupportSettings as JSON in the "SupportSettings" preferences under the key
 * "supportSettings". Keeps the loaded or last installed copy in memory.
 */
public class SupportSystem {

    private static SupportSettings cachedSettings;

    public static void installNewSupportSettings(Context appContext, String json) throws  Exception{
        installNewSupportSettings(appContext, SupportSettings.fromJson(json));
    }

    /**
     * apply() writes in the background, so the call returns before the data reaches disk.
     */
    public static void installNewSupportSettings(Context appContext, SupportSettings settings) throws Exception {

        SharedPreferences sharedPreferences = appContext.getSharedPreferences("SupportSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        edit.putString("supportSettings", settings.toJson());
        edit.apply();
        cachedSettings = settings;
    }

    /**
     * The first call loads from preferences. Later calls return that same object until new
     * settings are installed.
     */
    public static SupportSettings getSupportSettings(Context appContext){
        if(cachedSettings == null){
            cachedSettings = loadSupportSettings(appContext);
        }
        return cachedSettings;
    }

    /**
     * Never returns null. Missing or unparsable stored JSON gives an object with every field null.
     */
    private static SupportSettings loadSupportSettings(Context appContext) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("SupportSettings", Context.MODE_PRIVATE);
        SupportSettings settings = new SupportSettings();
        String value = sharedPreferences.getString("supportSettings", null);
        if (value != null) {
            try {
                settings = SupportSettings.fromJson(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return settings;
    }
}
