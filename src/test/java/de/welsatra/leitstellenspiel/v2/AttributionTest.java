/*
 * Drives the attribution library's hidden page. The test reads the page from the library's private
 * webView field, finishes its load, and calls the App interface as the page's script would. It
 * then checks that the id reaches XyAttributionImpl and the library's preferences. The first test
 * goes on to launch the app, log in through a bridge poll and wait for the server to record the
 * tracking POST with that id. The second reports a failed image on the page and checks that no log
 * line under the XyAttribution tag mentions the attribution service.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.dorrefen.xyattribution.XyAttributionLib;

import de.welsatra.leitstellenspiel.v2.SDKs.XyAttributionImpl;

import gameserver.GameServerStandIn;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class AttributionTest {

    @Test
    public void idFromTheAttributionPageIsSavedAndTrackedAfterLogin() throws Exception {
        GameServerStandIn server = AppHost.start();
        Context context = ApplicationProvider.getApplicationContext();
        WebView attributionPage = attributionPage();
        assertTrue(shadowOf(attributionPage).getLastLoadedUrl().endsWith("/install"));

        // The page loads, gets the bridge script and registers its id through the App interface.
        shadowOf(attributionPage).getWebViewClient().onPageFinished(attributionPage, attributionPage.getUrl());
        // The script the app evaluates after the load must pass the page's id to the App
        // interface; calling registerXyIdentifier directly then does what that script would do.
        assertTrue(AppHost.lastScript(attributionPage).contains("App.registerXyIdentifier(xyId)"));
        ((XyAttributionLib) shadowOf(attributionPage).getJavascriptInterface("App")).registerXyIdentifier("xy-4711");
        assertEquals("xy-4711", XyAttributionImpl.getXyIdentifier());
        assertEquals("xy-4711", context.getSharedPreferences(XyAttributionLib.PREFS_XY_ATTRIBUTION, Context.MODE_PRIVATE)
                .getString(XyAttributionLib.PREFS_XY_ID, null));

        Activity main = AppHost.follow(AppHost.launchApp(), 20000);
        WebView page = main.findViewById(R.id.wvf_webview);
        AppHost.finishLoading(page);
        AppHost.answerNextPoll(page, "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s-1\"}}]");
        // server.requests must hold an equal entry, so any change in method, path, parameter order
        // or the trailing & makes the wait time out.
        String tracked = "POST /world/de/api/tracking/xy xy_id=xy-4711&";
        // Waits up to about five seconds; on failure the message lists every request the server
        // saw.
        for (int i = 0; i < 50 && !server.requests.contains(tracked); i++) AppHost.settle(100);
        assertTrue(server.requests.toString(), server.requests.contains(tracked));

        // A caller without a callback interface just finds the saved id.
        XyAttributionLib.getInstance().init(context, null);
    }

    @Test
    public void failingImageOfThePageLeavesTheAttributionToThePage() throws Exception {
        AppHost.start();
        WebView attributionPage = attributionPage();
        // A subresource request: not the main frame, not a redirect, no gesture, GET with no
        // headers, so the 404 concerns an image inside the page rather than the page itself.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://attribution.example/logo.png");
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        shadowOf(attributionPage).getWebViewClient().onReceivedHttpError(attributionPage, image,
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        // The service the fallback calls can't be reached here, so a call would log its failure.
        AppHost.settle(1500);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XyAttribution")) {
            // A log line mentioning the attribution service would mean the fallback ran; the line
            // itself becomes the failure message.
            assertFalse(item.msg, item.msg.contains("attribution service"));
        }
    }

    /** The library's hidden page; no store answers the install referrer here, so it loads. */
    private static WebView attributionPage() throws Exception {
        // Runs the looper for 200 ms first so that work the library posts at startup has run
        // before the field is read.
        AppHost.settle(200);
        Field field = XyAttributionLib.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(XyAttributionLib.getInstance());
    }
}
