/*
 * Attributes an app install once. On init it either replays an identifier already stored in shared
 * preferences, or loads an attribution page in a hidden WebView, adding the Play install referrer
 * as a query parameter when one can be read. The page reports back through the JavaScript bridge
 * by calling registerXyIdentifier, which stores the identifier, forwards it to the host's
 * XyAttributionInterface and tears the WebView down on the main thread. If the WebView cannot be
 * built or the page load throws, fallbackAttribution fetches the identifier with a plain GET and
 * feeds it into the same registerXyIdentifier path; the WebView clients also call it on main-frame
 * or SSL errors. init must run first, because the fallback and the preference reads use the
 * context it sets.
 */
package com.dorrefen.xyattribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class XyAttributionLib {
    static final String ATTRIBUTION_INSTALL_URL = "https://attribution.example/install";
    static final String ATTRIBUTION_ATTRIBUTE_URL = "https://attribution.example/attribute";

    public static final String PREFS_XY_ATTRIBUTION = "XyAttributionPrefs";
    public static final String PREFS_XY_ID = "";

    /**
     * Single eagerly created instance; the WebView clients reach the library through getInstance,
     * so every field below is shared by all callers and by repeated init calls.
     */
    private static XyAttributionLib instance = new XyAttributionLib();

    public static XyAttributionLib getInstance() {
        return instance;
    }

    private XyAttributionInterface attributionInterface;
    private Context context;
    /**
     * All WebView work is posted here because WebView methods must run on the UI thread, while the
     * referrer callback and JavaScript bridge calls may arrive on other threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private InstallReferrerClient referrerClient;

    private XyAttributionLib() {

    }

    public void init(final Context context, final XyAttributionInterface attributionInterface) {
        if (context == null) {
            logError("Given context was null", null);
            return;
        }
        // Only the application context is kept, so an Activity passed in is not held by this
        // long-lived singleton; a null attributionInterface is allowed and just disables callbacks
        // and logging.
        this.context = context.getApplicationContext();
        this.attributionInterface = attributionInterface;

        // First we check if we've already saved an attribution
        if (wasAttributionSaved())
            return;

        // The WebView is created before the referrer query, so a creation failure can go straight
        // to the direct request, which needs no WebView.
        try {
            webView = createWebView(context);
        } catch (Exception e) {
            logError("Failed to create WebView", e);
            fallbackAttribution();
            return;
        }

        // No attribution was saved yet, so we query the install referrer.
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        // startConnection answers asynchronously, and each outcome the listener handles ends in a
        // page load, with or without a referrer.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // On OK, a failure to read the details still falls through with referrerUrl null,
                // which loads the page without the referrer parameter.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        String referrerUrl = null;
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            referrerUrl = response.getInstallReferrer();
                        } catch (Exception e) {
                            logError("Failed to retrieve install referrer", e);
                        }

                        assembleAttribution(referrerUrl);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    default:
                        // Make sure, that we assemble an attribution regardless of errors here
                        assembleAttribution();
                        break;
                }
                // The referrer is read once, so the service binding ends with this answer.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                assembleAttribution();
            }
        });
    }


    /**
     * This will load the attribution page in the WebView
     */
    private void assembleAttribution() {
        assembleAttribution(null);
    }

    /**
     * This will load the attribution page in the WebView, passing the install referrer if given
     */
    private void assembleAttribution(final String installReferrer) {
        final Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if(installReferrer != null) {
                        // appendQueryParameter percent-encodes the referrer, so a referrer of
                        // utm_source=a&b=c becomes referrer_url=utm_source%3Da%26b%3Dc and its own
                        // & and = are not split into separate parameters.
                        final String installUrl = Uri.parse(ATTRIBUTION_INSTALL_URL)
                                .buildUpon()
                                .appendQueryParameter("referrer_url", installReferrer)
                                .build()
                                .toString();
                        webView.loadUrl(installUrl);
                    } else
                        webView.loadUrl(ATTRIBUTION_INSTALL_URL);
                } catch (Exception e) {
                    // Any exception here, including a null webView, switches to the direct
                    // request.
                    logError("Failed to load WebView attribution url", e);
                    fallbackAttribution();
                }
            }
        };

        // the url is loaded on the UI thread
        mainHandler.post(loadTask);
    }

    /**
     * A fallback solution to attribute the user, if the javascript wasn't able to do it.
     * Here we call the attribution service directly, without the install referrer given.
     */
    void fallbackAttribution() {
        // The request is started on AsyncTask's shared executor; Volley then delivers both
        // listeners on the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A new queue is made for each call, and each listener stops it once the single
                // request completes, so its dispatcher threads do not linger.
                final RequestQueue queue = Volley.newRequestQueue(context);
                final StringRequest stringRequest = new StringRequest(Request.Method.GET, ATTRIBUTION_ATTRIBUTE_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String xyOrigin) {
                                // The whole response body is taken as the identifier and goes
                                // through the same path as the JavaScript bridge: stored,
                                // forwarded, and then the WebView is destroyed.
                                registerXyIdentifier(xyOrigin);
                                queue.stop();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError volleyError) {
                        if (volleyError != null) {
                            // networkResponse is null when no HTTP response arrived, for example
                            // on a timeout or with no connection, so the status code is left
                            // empty.
                            final String errorCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "";
                            logError("Failed to call attribution service:" + errorCode + " " + volleyError.getLocalizedMessage(), null);
                        } else
                            logError("Failed to call attribution service, for unknown reason", null);

                        queue.stop();
                    }
                });
                // Caching is off, so each fallback reaches the service instead of reusing an
                // earlier answer.
                stringRequest.setShouldCache(false);
                queue.add(stringRequest);
            }
        });
    }

    private WebView createWebView(final Context context) {
        final WebView newWebView = new WebView(context);
        newWebView.setWebViewClient(new XyAttributeWebViewClient());
        newWebView.setWebChromeClient(new XyAttributeWebChromeClient());
        newWebView.getSettings().setJavaScriptEnabled(true);
        // The page must have JavaScript enabled to call back. The library itself is exposed to the
        // page as the object App, and only its @JavascriptInterface method registerXyIdentifier
        // can be called from there.
        newWebView.addJavascriptInterface(this, "App");
        return newWebView;
    }

    private void destroyWebView() {
        // The null check makes a second call a no-op, for example when both the page and the
        // fallback register an identifier.
        if (webView == null)
            return;

        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.destroy();
        webView = null;
    }

    /**
     * This is called from the page's script on a WebView background thread and from the fallback
     * response. The identifier is saved first so that a later init finds it and skips the whole
     * flow; destruction is posted because it touches the WebView.
     */
    @JavascriptInterface
    public void registerXyIdentifier(final String xyIdentifier) {
        saveAttribution(xyIdentifier);

        if (this.attributionInterface != null)
            this.attributionInterface.registerXyIdentifier(xyIdentifier);

        final Runnable destroyTask = new Runnable() {
            @Override
            public void run() {
                destroyWebView();
            }
        };
        mainHandler.post(destroyTask);
    }

    protected static String generateJSBridge() {
        // This script is injected after each page finishes loading and defines a global function
        // the page can call, which forwards to the App interface added in createWebView.
        return "function registerXyIdentifier(xyId) {"
                + "  App.registerXyIdentifier(xyId);"
                + "}";
    }


    /**
     * Check if an attribution was already saved. If so, return true and send the saved xyIdentifier
     * back via the given {@link XyAttributionInterface}.
     *
     * @return true if an attribution was already made and false, if we still need to attribute the
     * user.
     */
    private boolean wasAttributionSaved() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_XY_ATTRIBUTION, Context.MODE_PRIVATE);
        // A missing entry means the install is not yet attributed; any stored non-null id counts
        // as done and is replayed to the interface on every init.
        final String xyId = prefs.getString(PREFS_XY_ID, null);
        if (xyId != null && this.attributionInterface != null) {
            this.attributionInterface.registerXyIdentifier(xyId);
        }
        return xyId != null;
    }

    private void saveAttribution(final String xyId) {
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFS_XY_ATTRIBUTION, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(PREFS_XY_ID, xyId);
        // commit writes synchronously and blocks the calling thread, which is the main thread when
        // called from the fallback response.
        prefsEditor.commit();
    }

    void logMessage(final String message) {
        // Messages are dropped silently until init has set an interface.
        if (this.attributionInterface != null)
            this.attributionInterface.logMessage(message);
    }

    void logError(final String message, final Exception exception) {
        if (this.attributionInterface != null)
            this.attributionInterface.logError(message, exception);
    }
}
