/*
 * Builds the User-Agent that WebViewFragment sets on its WebView: a hand-built JSON object string
 * of OS, WebView, device and client fields. The WebView version comes from the installed package
 * "com.google.android.webview", and URLRoutes holds relative page paths.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WebViewHelper {

    private WebViewHelper() {

    }

    /**
     * Gives "versionName-versionCode"; a null or blank name becomes "unknown", as in
     * "unknown-123", and a missing package gives plain "unknown".
     */
    static String getWebViewVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String webViewPackageName = "com.google.android.webview";
        String version = "unknown";
        try {
            PackageInfo info = pm.getPackageInfo(webViewPackageName, 0);
            version = info.versionName;
            if (version == null) {
                version = "";
            }
            if (version.equals("") || version.equals(" ")) {
                version = "unknown";
            }
            version += "-" + info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return version;
    }

    public static String getCustomUserAgent(Context context) {
        if (context == null) {
            // With no context the result is empty, and the fragment sets that empty string as its
            // user agent.
            return "";
        }
        String deviceVersion = SystemUtils.isTablet(context) ? "TABLET" : "HANDY";
        String os = "Android";
        String osVersion = SystemUtils.getAndroidVersion();
        String webViewVersion = WebViewHelper.getWebViewVersion(context);
        String device = SystemUtils.getDeviceName();
        String clientVersion = SystemUtils.getClientVersion();
        String clientBuildVersion = SystemUtils.getClientBuildNumber();
        String clientVariant = context.getString(R.string.user_agent_client_variant);
        // client_name is "MC_DESKTOP" for the desktop flavor and empty otherwise.
        String clientName = FlavorHelper.Companion.isDesktopMC() ? "MC_DESKTOP" : "";
        return "{ \"os\":\""+os+"\"," +
                " \"os_version\":\""+osVersion+"\"," +
                " \"webview_version\":\""+webViewVersion+"\"," +
                " \"device\":\""+device+"\"," +
                " \"device_format\":\""+deviceVersion+"\"," +
                " \"client_version\":\""+clientVersion+"\"," +
                " \"client_build_version\":\""+clientBuildVersion+"\"," +
                " \"client_variant\":\""+clientVariant+"\"," +
                " \"client_name\":\""+clientName+"\"" +
                "}";
    }

    /**
     * Paths relative to the game domain; LoginPage holds the sign-up path.
     */
    enum URLRoutes {
        EditProfile("users/edit"),
        LoginPage("users/sign_up"),
        SignInPage("users/sign_in");

        private String rawValue;

        URLRoutes(String rawValue) {
            this.rawValue = rawValue;
        }

        //getter
        public String getRawValue() {
            return rawValue;
        }
    }
}
