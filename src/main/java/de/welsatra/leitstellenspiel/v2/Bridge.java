/*
 * Polls a WebView by evaluating a fixed JavaScript snippet on a Handler timer and passes each
 * result to a listener. The Runnable mUpdater reposts itself after every run, so once restartTimer
 * posts it, the loop continues until stopTimer removes it. A tick evaluates the snippet only when
 * the WebView still exists, its URL contains the configured domain, the bridge is not paused and
 * the previous evaluation has returned. The isWorking flag, cleared in the JavaScript callback,
 * keeps at most one evaluation in flight. The class also keeps a plain map of named objects for
 * callers.
 */
package de.welsatra.leitstellenspiel.v2;

import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class Bridge {

    /**
     * Delay in milliseconds between ticks; it starts at the same 200 that restartTimer uses by
     * default.
     */
    private long mInterval = 200L;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * the bridge; that thread must have a looper, and WebView calls belong on the main thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Weak, so the bridge does not keep the WebView alive; once the WebView is collected, ticks
     * return early but keep rescheduling.
     */
    private WeakReference<WebView> mWebView;

    private final String mJsFunction;

    private String mainDomian = null;

    private boolean isPause = false;

    private boolean isWorking = false;

    private HashMap<String, Object> jsFunctionCache = new HashMap<>();

    private static boolean debug = true;

    private ValueCallback mBridgeListener;

    public void cacheFunction(String functionIdentifier, Object function) {
        jsFunctionCache.put(functionIdentifier, function);
    }

    public Object getCachedFunction(String uid) {
        return jsFunctionCache.get(uid);
    }

    public Bridge(WebView webView, String jsFunction) {
        setWebView(webView);
        mJsFunction = jsFunction;
    }

    /**
     * The finally block reposts even when doUpdate throws or returns early, so only stopTimer ends
     * the loop.
     */
    Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                doUpdate();
            } finally {

                mHandler.postDelayed(mUpdater, mInterval);
            }
        }
    };

    //--------------------------------------------------------------------------------------------
    //JS Execution Callback
    private ValueCallback<String> mJavaScriptCallback = new ValueCallback<String>() {

        @Override
        public void onReceiveValue(String value) {
            // The raw result string is passed to the listener before isWorking is cleared.
            if (mBridgeListener != null) {
                mBridgeListener.onReceiveValue(value);
            }
            // Clearing the flag lets the next tick start a new evaluation; if this callback never
            // arrives, every later tick is skipped.
            isWorking = false;
        }
    };


    public void setWebView(WebView webView) {
        mWebView = new WeakReference<>(webView);
    }

    public void restartTimer() {
        restartTimer(200L);
    }

    /**
     * Removes any pending tick before posting an immediate one, so calling it twice does not start
     * two loops; it also clears the paused state.
     */
    public void restartTimer(long interval) {
        mInterval = interval;
        isPause = false;
        stopTimer();
        mHandler.postDelayed(mUpdater, 0L);

        log("Start");
    }

    public void stopTimer() {
        mHandler.removeCallbacks(mUpdater);
    }

    public void setBridgeListener(ValueCallback jsEventListener) {
        mBridgeListener = jsEventListener;
    }

    /**
     * The timer keeps running while paused, and ticks just return before evaluating; stopTimer is
     * what ends the loop.
     */
    public void pause() {
        log("pause");
        isPause = true;
    }

    public void resume() {
        log("resume");
        isPause = false;
    }

    private void doUpdate(){

        WebView webView = mWebView.get();

        if (webView == null) {
            log("NoWebView");
            return;
        }

        // A null URL fails the check, so nothing is evaluated before the WebView has a page
        // loaded.
        if(!isValidDomain(webView.getUrl())) {
            log("Wrong Domian");
            return;
        }

        if(isPause){
            return;
        }

        // While an evaluation is outstanding, ticks are skipped, so a slow script lowers the call
        // rate instead of stacking calls.
        if (!isWorking) {
            isWorking = true;


            webView.evaluateJavascript(mJsFunction, mJavaScriptCallback);
        } else{
            log("Skip a call" );
        }
    }

    private boolean isValidDomain(String url) {
        if (url == null) return false;

        //If no domain is set everything is ok
        if (mainDomian == null) return true;

        // This is a substring test: with the domain example.org, any URL containing that text
        // passes, even when the text appears only in the path or query.
        return url.contains(mainDomian);
    }

    private static void log(String msg) {
        if(debug) {
            Log.d("Bridge", msg);
        }
    }

    public void setMainDomian(String mainDomian) {
        this.mainDomian = mainDomian;
    }

}
