package com.dorrefen.xyattribution;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class XyAttributeWebViewClient extends WebViewClient {

    /**
     * If a page has finished loading, we interject the JS handler which enables us to call to the
     * {@link XyAttributionLib#registerXyIdentifier} method from the JS.
     * @param view the current view
     * @param url the current url
     */
    @SuppressLint("PrivateApi")
    @Override
    public void onPageFinished(final WebView view, final String url) {
        view.evaluateJavascript(XyAttributionLib.generateJSBridge(), null);
    }

    /**
     * If an error occurs, we log it and, if the page itself failed, call the fallback attribution
     * @param view the current view
     * @param request the request
     * @param error the error
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        String errMsg = error.toString();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            errMsg = error.getErrorCode() + ": " + error.getDescription();

        XyAttributionLib.getInstance().logError(request.getUrl().toString() + " : " + errMsg, null);
        if (request.isForMainFrame())
            XyAttributionLib.getInstance().fallbackAttribution();
    }

    /**
     * If an error occurs, we log it and, if the page itself failed, call the fallback attribution
     * @param view the current view
     * @param request the request
     * @param errorResponse the error
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
        String errMsg = errorResponse.getStatusCode() + ": " + errorResponse.getReasonPhrase();
        XyAttributionLib.getInstance().logError(request.getUrl().toString() + " : " + errMsg, null);
        if (request.isForMainFrame())
            XyAttributionLib.getInstance().fallbackAttribution();
    }

    /**
     * If an ssl error occurs, we log it and call the fallback attribution
     * @param view the current view
     * @param handler the error handler
     * @param error the error
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        XyAttributionLib.getInstance().logError(error.toString(), null);
        XyAttributionLib.getInstance().fallbackAttribution();
    }

    /**
     * Check if the current request is a request to a favicon and return a dummy favicon as the
     * answer.
     * @param view the current view
     * @param request the current request
     * @return a dummy favicon, if the current url is a request for a favicon, otherwise null
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        if(request.getUrl().getPath().endsWith("/favicon.ico"))
            return createDummyFavIcon();

        return null;
    }

    /**
     * Check if the current request is a request to a favicon and return a dummy favicon as the
     * answer.
     * @param view the current view
     * @param url the current url as a string
     * @return a dummy favicon, if the current url is a request for a favicon, otherwise null
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        if(url.toLowerCase().contains("/favicon.ico"))
            return createDummyFavIcon();

        return null;
    }


    /**
     * create a dummy favicon to satisfy the webview and keep the user information private by
     * not letting a webrequest go to the server; each request gets its own, since the webview
     * reads the response's stream to its end
     * @return a web response for a png
     */
    @SuppressWarnings({"deprecation", "SpellCheckingInspection"})
    private static WebResourceResponse createDummyFavIcon() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return new WebResourceResponse("image/png", null, new ByteArrayInputStream(stream.toByteArray()));
        } catch (final Exception e) {
            return null;
        }
    }

}
