package de.welsatra.leitstellenspiel.v2;

import android.content.Context;

/**
 * Builds the game's URLs from the preferred server's URL and the dispatcher URL of the support
 * settings.
 */
public class URLBuilder {

    /**
     * The preferred server's URL without a trailing slash.
     */
    public static String GetDomain(Context context) {
        String url = ServerUtilities.getPreferredServer(context).getMainUrl();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String GetStartPage(Context context) {
        return GetDomain(context) + "/?" + GetURLParams(context);
    }

    /**
     * The query the app adds to its pages, without the leading "?".
     */
    public static String GetURLParams(Context context) {
        return "app=android&version=" + SystemUtils.getClientVersion();
    }

    /**
     * Ends where the Play Games auth code is appended.
     */
    public static String GetDispatcherLoginURL(Context context) {
        return FlavorHelper.Companion.getDispatcherURL(context) + "/login/";
    }

    /**
     * Ends with "/", the auth code is appended.
     */
    public static String GetDispatcherAuthentications(Context context) {
        return FlavorHelper.Companion.getDispatcherURL(context) + "/authentications/";
    }

    public static String GetGooglePlayAuthenticationsURL(Context context) {
        return GetDomain(context) + "/api/google_play_authentications";
    }

    public static String GetTOS(Context context) {
        return GetDomain(context) + "/api/tos";
    }

    public static String GetProducts(Context context) {
        return GetDomain(context) + "/api/products";
    }

    public static String GetVideoReward(Context context) {
        return GetDomain(context) + "/video_rewards";
    }

    public static String GetPushSettings(Context context) {
        return GetDomain(context) + "/api/push_settings";
    }

    public static String GetBuildingsInfo(Context context) {
        return GetDomain(context) + "/api/buildings_info";
    }
}
