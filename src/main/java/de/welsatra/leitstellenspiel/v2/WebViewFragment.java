/*
 * Shows a game page in a WebView inside a fragment, reports load progress and failures to a
 * WebViewListener, and gives the page a Bridge plus a DirectJSBridge. onCreate picks the URL from
 * saved state, then the arguments, then the start page. onCreateView builds and configures the
 * WebView, unless the WebView package is missing; in that case onStart shows a dialog that ends
 * the process when it is dismissed. The inner WebViewClient sets the shared flags wvHasError and
 * isAlertDialogOpen, so that each failed main-frame load hides the page and at most one retry
 * dialog is open at a time. After each finished page it injects the JS bridge, and links outside
 * the game domain open in an external browser.
 */
package de.welsatra.leitstellenspiel.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.welsatra.leitstellenspiel.v2.EventBusMessages.ServerSelectEvent;
import de.welsatra.leitstellenspiel.v2.JS.DirectJSBridge;
import de.welsatra.leitstellenspiel.v2.JS.JSBridgeImplementation;
import de.welsatra.leitstellenspiel.v2.JS.JSServerSelection;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewFragment extends Fragment {
    /**
     * Key for the page URL in both the creation arguments and the saved instance state, so
     * onCreate reads either source with the same key.
     */
    private static String ARG_URL = "url";
    /**
     * Set only by newInstance or setChromeClientIfNeeded and not stored in the arguments bundle,
     * so a fragment the system recreates through the default constructor has null here until
     * setChromeClientIfNeeded supplies one.
     */
    private MCWebChromeClient mWebChromeClient;
    private Bridge mBridge;
    /**
     * Held here so that a listener given before onCreateView reaches the Bridge once onCreateView
     * creates it.
     */
    private ValueCallback mBridgeEventListener;
    /**
     * A lightbox fragment skips mainWebViewWillBeReloaded in loadPage and closes itself in
     * onPageFinished when it gets back to the domain root.
     */
    private boolean isLightBox = false;

    /**
     * Set in onCreateView when the WebView provider is missing, then consumed once in onStart,
     * which has the context needed for the dialog.
     */
    private boolean shouldShowMissingWebViewAlert = false;


    public Bridge getBridge() {
        return mBridge;
    }

    private AlertDialog missingWebViewDialog;

    /**
     * The URL that reloadPage loads again; written by loadPage and onCreate, and saved in
     * onSaveInstanceState.
     */
    private String mCurrentUrl = null;
    /**
     * When true, onPageStarted hides the WebView and shows the progress bar until handleLoaded
     * swaps them back.
     */
    private boolean loadingAnimation = false;
    private WebView mWebView;
    private ViewGroup mContainer;
    private ProgressBar mProgressBar;

    private WebViewListener mListener;
    /**
     * True after a failed main-frame load or an offline page start, until the next online
     * onPageStarted clears it; while it is true, handleLoaded keeps the page invisible and the
     * bridge paused, and handelWebViewError opens no further dialog.
     */
    private boolean wvHasError;
    /**
     * Keeps connection dialogs from stacking; the dialog's dismiss listener and the catch in
     * showConnectionError reset it.
     */
    private boolean isAlertDialogOpen;
    /**
     * debug gates log and debugJS gates logJs; both write under the "WebView" tag.
     */
    private static boolean debug = true;
    private static boolean debugJS = false;

    /**
     * The chrome client goes straight into a field, because a Bundle cannot carry it; only the URL
     * survives recreation.
     */
    public static WebViewFragment newInstance(MCWebChromeClient mcWebChromeClient, String url) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.mWebChromeClient = mcWebChromeClient;
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // The default here is mCurrentUrl, which is still null at this point.
            String savedUrl = savedInstanceState.getString(ARG_URL, mCurrentUrl);
            if (savedUrl != null) {
                mCurrentUrl = Uri.parse(savedUrl)
                        .buildUpon()
                        .encodedQuery(URLBuilder.GetURLParams(getContext()))
                        .build()
                        .toString();
            }
        }
        Bundle args = getArguments();
        if (mCurrentUrl == null && args != null) {
            mCurrentUrl = args.getString(ARG_URL);
        }
        // Last fallback when neither saved state nor arguments gave a URL.
        if (mCurrentUrl == null) {
            mCurrentUrl = URLBuilder.GetStartPage(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // This is the first WebView-dependent call. Without a WebView provider it throws
        // AndroidRuntimeException with "MissingWebViewPackageException" in its message; any other
        // such exception is caught and setup continues.
        try {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        catch (android.util.AndroidRuntimeException e) {
            if (e.getLocalizedMessage().contains("MissingWebViewPackageException")) {
                shouldShowMissingWebViewAlert = true;
                // An empty placeholder is returned, so mWebView, mBridge and mProgressBar stay
                // null and the null checks in later methods skip all WebView work.
                return new View(getContext());
            }
        }

        mContainer = (ViewGroup) inflater.inflate(R.layout.fragment_web_view, container, false);

        mProgressBar = mContainer.findViewById(R.id.wvf_progress);
        mProgressBar.setVisibility(View.GONE);

        mWebView = mContainer.findViewById(R.id.wvf_webview);

        // set custom User-Agent
        String userAgent = WebViewHelper.getCustomUserAgent(getContext());
        mWebView.getSettings().setUserAgentString(userAgent);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.restoreState(savedInstanceState);
        mWebView.setWebChromeClient(mWebChromeClient);
        // mWebClient is a field initializer, so it already exists when onCreateView runs.
        mWebView.setWebViewClient(mWebClient);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);

        // The Bridge's domain starts from URLBuilder and is changed later by onMessageEvent when a
        // server is chosen.
        mBridge = new Bridge(mWebView, getString(R.string.js_mobile_bridge_request));
        mBridge.setMainDomian(URLBuilder.GetDomain(getContext()));
        // Passes on a listener set earlier through setBridgeEventListener; it may still be null
        // here.
        mBridge.setBridgeListener(mBridgeEventListener);

        directJSBridge = new DirectJSBridge();
        // Page scripts reach directJSBridge through the global name App.
        mWebView.addJavascriptInterface(directJSBridge,"App");

        return mContainer;
    }

    private DirectJSBridge directJSBridge;

    /**
     * Fills the client only when none is set, for example after the system recreated the fragment
     * without newInstance.
     */
    public void setChromeClientIfNeeded(MCWebChromeClient webChromeClient) {
        if (mWebChromeClient == null) {
            mWebChromeClient = webChromeClient;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log("onLowMemory");
        if (mWebView != null) {
            mWebView.clearHistory();
            // Passing true also removes disk-cached files, not only the in-memory cache.
            mWebView.clearCache(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer restarts, but the bridge stays paused until handleLoaded resumes it after a
        // load with no error.
        if (mBridge != null) {
            mBridge.restartTimer();
            mBridge.pause();
        }
        if (mWebView != null) {
            mWebView.onResume();
        }
        // The page reloads only when a chrome client exists, reports that it did not handle the
        // resume itself, and no login page is shown; with no chrome client nothing is reloaded.
        if (mWebChromeClient == null || !mWebChromeClient.resumed(mWebView)) {
            if (mWebChromeClient != null && !mWebChromeClient.loginPageIsShown(mWebView)) {
                reloadPage();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
        // Dismissing this dialog fires its dismiss listener, which kills the process, so pausing
        // while the missing-WebView dialog is open ends the app.
        if (missingWebViewDialog != null) {
            missingWebViewDialog.dismiss();
            missingWebViewDialog = null;
        }
    }

   @Override
    public void onStart() {
        super.onStart();

        // register event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (shouldShowMissingWebViewAlert) {
            shouldShowMissingWebViewAlert = false;

            // Both buttons close the dialog and so reach the dismiss listener, which ends the
            // process; the positive button first opens the server in a browser.
            missingWebViewDialog = new AlertDialog.Builder(getContext())
            .setTitle(R.string.dialog_error_title)
            .setMessage(R.string.disabled_webview_body_text)
            .setCancelable(false)

            // App beenden
            .setNegativeButton(R.string.disabled_webview_action_kill_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing to do
                }
            })

            // Server im Brower öffnen
            .setPositiveButton(R.string.disabled_webview_action_browser_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Used when the regional suggestion throws NullPointerException or yields an
                    // empty URL.
                    String mainURL = "https://www.game.example";
                    try {
                        mainURL = ServerUtilities.getServerSuggestedByRegion(getContext()).getMainUrl();
                    }
                    catch (NullPointerException e) {

                    }

                    // Fallback auf Standard-Server
                    if (mainURL.isEmpty()) {
                        mainURL = "https://www.game.example";
                    }

                    // open server in default web browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainURL));
                    // Needed because the browser starts just before this process is killed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            })

            // kill app on dismiss
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Kills the process first; System.exit is a second way to end it.
                    Process.killProcess(Process.myPid());
                    System.exit(0);
                }
            })

            .create();
            missingWebViewDialog.show();
        }
    }

    @Override
    public void onStop() {
        // While the chrome client reports an open file dialog, the stop is treated as temporary:
        // the timer, the loaded page and the EventBus registration are all kept for when the
        // chooser returns.
        if (mWebChromeClient != null && mWebChromeClient.isFileDialogOpen()) {
            super.onStop();
            return;
        }
        if (mBridge != null) {
            mBridge.stopTimer();
        }
        if (mWebView != null) {
            // Loads the blank page directly instead of through loadPage, so mCurrentUrl still
            // holds the game URL for a later reloadPage.
            mWebView.loadUrl("about:blank");
        }
        super.onStop();

        // unregister event bus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // The WebView is detached from its parent before destroy.
            mContainer.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_URL, mCurrentUrl);
        // Writes cookies to persistent storage so the session survives if the process is killed.
        CookieManager.getInstance().flush();
    }

    public void loadPage(String url) {
        mCurrentUrl = url;
        if (mWebView != null) {
            // Only the main, non-lightbox fragment tells the listener about a reload.
            if (!isLightBox && mListener != null) {
                mListener.mainWebViewWillBeReloaded();
            }
            mWebView.loadUrl(mCurrentUrl);
        } else {
            Context context = getContext();
            if (context != null) {
                // The URL is still recorded above, but with no WebView nothing loads and the user
                // only sees this toast.
                Toast.makeText(context, "Fehler beim Laden des WebViews", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void reloadPage() {
        // mCurrentUrl is read when the Runnable runs, not when it is posted, so a loadPage that
        // runs in between takes effect. With no WebView, post drops the Runnable.
        post(new Runnable() {
            @Override
            public void run() {
                loadPage(mCurrentUrl);
            }
        });
    }

    public void executeJs(String script) {
        executeJs(script, null);
    }

    public void executeJs(String script, ValueCallback callback) {
        if (mWebView != null) {
            logJs("executeJs: " + script);
            // A null callback becomes one that logs the result; with no WebView the script is
            // dropped silently.
            if (callback == null) {
                callback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(final String value) {
                        logJs("executeJsCallback: " + value);
                    }
                };
            }
            mWebView.evaluateJavascript(script, callback);
        }
    }

    public void setBridgeEventListener(ValueCallback eventListener) {
        // Stored even before the Bridge exists, so onCreateView can hand it over.
        mBridgeEventListener = eventListener;
        if (mBridge != null) {
            mBridge.setBridgeListener(mBridgeEventListener);
        }
    }

    public void setWebViewListener(WebViewListener listener) {
        mListener = listener;
    }

    // ######################
    // Connection Handling
    // ######################

    private void handelWebViewError() {
        // The first error shows the dialog, and showConnectionError sets wvHasError; later errors
        // in the same load only reach the listener, which hears about every main-frame error.
        if (!wvHasError) {
            showConnectionError();
        }
        if (mListener != null) {
            mListener.onError();
        }
    }

    private void handleLoaded() {
        // Runs from both onPageCommitVisible and onPageFinished, so it can run twice per load;
        // each run sets the same state, so the second changes nothing.
        if (!wvHasError && mBridge != null) {
            mBridge.resume();
        }
        if (mWebView != null) {
            if (wvHasError) {
                // Fehler beim Laden der Seite, also Seite verstecken
                mWebView.setVisibility(View.INVISIBLE);
            } else {
                mWebView.setVisibility(View.VISIBLE);
            }
            // mProgressBar is only touched inside the mWebView check because onCreateView sets
            // both together or neither.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void showConnectionError() {
        log("showConnectionError");
        // Set before the context and open-dialog checks, so handleLoaded hides the failed page
        // even when no dialog can be shown.
        wvHasError = true;
        Context context = getContext();
        if (context == null)
            return;
        if (isAlertDialogOpen)
            return;

        try {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.connection_error_dialog_title)
                    .setMessage(R.string.connection_error_dialog_msg)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retries mCurrentUrl; the next online onPageStarted clears
                            // wvHasError.
                            reloadPage();
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.otherWorlds, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            FragmentActivity activity = getActivity();

                            // The other-worlds action depends on the host: Main and MainDesktop
                            // open their server selection, and CoinsClaimActivity finishes with
                            // RESULT_OK and the extra "otherWorlds" set to true.
                            if (activity instanceof Main) {
                                ((Main)activity).showServerSelection();
                            } else if (activity instanceof MainDesktop) {
                                ((MainDesktop)activity).showServerSelection();
                            } else if (activity instanceof CoinsClaimActivity) {
                                CoinsClaimActivity coinsClaimActivity = (CoinsClaimActivity) getActivity();
                                Intent data = new Intent();
                                data.putExtra("otherWorlds", true);
                                coinsClaimActivity.setResult(Activity.RESULT_OK, data);
                                coinsClaimActivity.finish();
                            } else  {
                                Log.d("ERROR", "Failed to open server selection window");
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isAlertDialogOpen = false;
                        }
                    })
                    .setIcon(R.drawable.ic_alert_colored)
                    .setCancelable(false)
                    .show();
            // Request focus for the currently focused view
            if (dialog.getCurrentFocus() != null) {
                dialog.getCurrentFocus().requestFocus();
            }
            isAlertDialogOpen = true;
        } catch (Exception e) {
            // If show throws, the flag stays false so that a later error can try again.
            isAlertDialogOpen = false;
            log("Error at showing Dialog");
            e.printStackTrace();
        }
    }

    // ######################
    // WebView Client
    // ######################

    private WebViewClient mWebClient = new WebViewClient() {
        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String errorMsg;
            boolean isMainFrame;
            // Error descriptions and isForMainFrame need API 23; on older versions the message
            // only records whether the device is offline.
            if (Build.VERSION.SDK_INT >= 23) {
                errorMsg = (String) error.getDescription();
                isMainFrame = request.isForMainFrame();
            } else {
                errorMsg = isOnline() ? "" : "No Internet Connection";
                isMainFrame = true; // dont know for api < 23 -> assume it's main
            }
            log((isMainFrame ? "OnMain: " : "" ) + "onReceivedError: " + errorMsg);
            // Only main-frame failures count; a failed subresource such as an image is just
            // logged.
            if (isMainFrame) {
                handelWebViewError();
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
            String errorMsg;
            boolean isMainFrame;
            if (Build.VERSION.SDK_INT >= 23) {
                // For example "404: Not Found" for a missing page.
                errorMsg = error.getStatusCode() + ": " + error.getReasonPhrase();
                isMainFrame = request.isForMainFrame();
            } else {
                errorMsg = isOnline() ? "" : "No Internet Connection";
                isMainFrame = true; // dont know for api < 23 -> assume it's main
            }
            log((isMainFrame ? "OnMain: " : "" ) + "onReceivedHttpError: " + errorMsg);
            if (isMainFrame) {
                handelWebViewError();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The connectivity check comes first: offline, the load is stopped and reported at
                // once, without waiting for a network error.
                if (!isOnline()) {
                    log("onPageStarted: No Internetconnection " + url);
                    wvHasError = true;
                    if (mWebView != null) {
                        mWebView.stopLoading();
                    }
                    showConnectionError();

                    if (mListener != null) {
                        mListener.onError();
                    }

            } else {
                log("onPageStarted; " + url);
                // Each online page start clears the error from the previous load.
                wvHasError = false;
                if (loadingAnimation) {
                    mWebView.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mWebView.setVisibility(View.VISIBLE);
                }
                if (mListener != null) {
                    mListener.onStartLoading(url);
                }
            }
            // The bridge is paused at every page start, online or not, so it never talks to a
            // half-loaded page; handleLoaded resumes it.
            if (mBridge != null) {
                mBridge.pause();
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            log("onPageCommitVisible Url: " + url);
            handleLoaded();
        }

            @Override
        public void onPageFinished(WebView view, String url) {
                // Late callbacks can arrive after the fragment is detached, and getResources and
                // getContext below need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                log("onPageFinished Url: " + url);
                handleLoaded();
                if (mListener != null) {
                    mListener.onFinishLoading(url);
                }
                // inject JS bridge
                executeJs(JSBridgeImplementation.generateJSBridge());

                // inject server selection into signup or sign-in page
                if (EnabledFeatures.injectServerSelection) {
                    // Matches the sign-up URL from resources, or any URL containing the sign-in
                    // path.
                    if ((url != null &&
                                    url.contains(getResources().getString(R.string.url_signup))) ||
                            url.contains("users/sign_in")) {
                        executeJs(JSServerSelection.generate(getContext()));
                    }
                }
                 if (isLightBox()) {
                    if (url.endsWith("/")) {
                        url = url.substring(0,url.length()-1);
                    }

                    if (url.equals(URLBuilder.GetDomain(getContext()))) {
                         Main main = ((Main) getActivity());
                         main.closeLightbox();
                         main.reloadMain();
                    }
                 }

         }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads share one check, so older and newer WebView versions route URLs the
            // same way.
            return checkOverrideUrlLoading(view, Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return checkOverrideUrlLoading(view, request.getUrl());
        }

        // A target that does not start with the game domain leaves for the browser from any page,
        // so no other site runs here with the app's bridge. A link from
        // "/messages/system_message/5" or from any other page to another host opens the browser.
        public boolean checkOverrideUrlLoading(WebView view, Uri url) {
            if (!url.toString().startsWith(URLBuilder.GetDomain(getContext()))) {
                // open link in default browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
                // Returning true stops the WebView from loading the URL itself.
                startActivity(browserIntent);
                return true;
            }
            else {
                return false;
            }
        }

    };

    /**
     * Postet ein Runnable auf den UI Thread im Webview
     */
    public void post(Runnable runnable) {
        // Runnables are dropped when there is no WebView.
        if (mWebView != null) {
            mWebView.post(runnable);
        }
    }

    public void setLoadingAnimation(boolean loadingAnimation) {
        this.loadingAnimation = loadingAnimation;
    }

    /**
     * Check if there is any connectivity
     */
    private boolean isOnline() {
        // With no attached context the device counts as offline, so onPageStarted reports a
        // connection error.
        Context context = getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private void log(String msg) {
        if (WebViewFragment.debug) {
            Log.d("WebView", msg);
        }
    }

    private void logJs(String msg) {
        if (WebViewFragment.debugJS) {
            Log.d("WebView", msg);
        }
    }

    /**
     * Event Bus subscriber
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServerSelectEvent event) {
        // Update Main URL after server was selected
        mBridge.setMainDomian(event.getGameServer().getMainUrl());
    }

    /**
     * Read in onPageFinished to decide whether to close the lightbox.
     */
    public boolean isLightBox() {
        return isLightBox;
    }

    public void setLightBox(boolean lightBox) {
        isLightBox = lightBox;
    }

    /**
     * onStartLoading fires only for online page starts, onError fires for offline starts and
     * main-frame load errors, and onFinishLoading fires for every finished page while the fragment
     * is attached.
     */
    public interface WebViewListener {
        void onStartLoading(String url);
        void onFinishLoading(String url);
        void mainWebViewWillBeReloaded();
        void onError();

    }
}
