// Stand-in for the Helpshift support-chat SDK (needs its servers): keeps the install config and records each conversation shown.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Helpshift {
    private static Map<String, Object> installConfig;
    private static final List<Map<String, Object>> shownConversations = new ArrayList<>();

    public static void install(Application application, String platformId, String domain, Map<String, Object> config) {
        installConfig = config;
        Log.i("Helpshift", "install " + platformId + " at " + domain);
    }

    /**
     * Unlike the Helpshift SDK, no conversation screen opens here; the config is only recorded for
     * tests and logged.
     */
    public static void showConversation(Activity activity, Map<String, Object> config) {
        shownConversations.add(config);
        Log.i("Helpshift", "conversation shown over " + activity.getLocalClassName() + " with " + config);
    }

    public static List<Map<String, Object>> getShownConversationsForTest() {
        return shownConversations;
    }
}
