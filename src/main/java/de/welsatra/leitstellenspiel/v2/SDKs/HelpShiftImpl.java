package de.welsatra.leitstellenspiel.v2.SDKs;

import android.app.Application;
import android.util.Log;

import com.helpshift.Helpshift;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the Helpshift support chat and builds the config each conversation is opened with.
 */
public class HelpShiftImpl {
    private static final String TAG = "HelpShiftImpl";
    private static final String PLATFORM_ID = "android-app";
    private static final String DOMAIN = "support.example";

    public static HelpShiftMetaData metaData = new HelpShiftMetaData();

    public static void init(Application application) {
        try {
            Helpshift.install(application, PLATFORM_ID, DOMAIN, new HashMap<String, Object>());
        } catch (Exception e) {
            Log.e(TAG, "Helpshift install failed", e);
        }
    }

    /**
     * The current metaData as custom issue fields.
     */
    public static Map<String, Object> genericApiConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("customIssueFields", metaData.toCustomIssueFields());
        return config;
    }
}
