package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.dorrefen.xyattribution.XyAttributionLib;

import de.welsatra.leitstellenspiel.v2.SDKs.XyAttributionImpl;

import gameserver.GameServerStandIn;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class AttributionTest {

    @Test
    public void idFromTheAttributionPageIsSavedAndTrackedAfterLogin() throws Exception {
        GameServerStandIn server = AppHost.start();
        Context context = ApplicationProvider.getApplicationContext();
        // No store answers the install referrer here, so the library goes on to its page.
        AppHost.settle(200);
        Field field = XyAttributionLib.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView attributionPage = (WebView) field.get(XyAttributionLib.getInstance());
        assertTrue(shadowOf(attributionPage).getLastLoadedUrl().endsWith("/install"));

        // The page loads, gets the bridge script and registers its id through the App interface.
        shadowOf(attributionPage).getWebViewClient().onPageFinished(attributionPage, attributionPage.getUrl());
        assertTrue(AppHost.lastScript(attributionPage).contains("App.registerXyIdentifier(xyId)"));
        ((XyAttributionLib) shadowOf(attributionPage).getJavascriptInterface("App")).registerXyIdentifier("xy-4711");
        assertEquals("xy-4711", XyAttributionImpl.getXyIdentifier());
        assertEquals("xy-4711", context.getSharedPreferences(XyAttributionLib.PREFS_XY_ATTRIBUTION, Context.MODE_PRIVATE)
                .getString(XyAttributionLib.PREFS_XY_ID, null));

        Activity main = AppHost.follow(AppHost.launchApp(), 20000);
        WebView page = main.findViewById(R.id.wvf_webview);
        AppHost.finishLoading(page);
        AppHost.answerNextPoll(page, "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s-1\"}}]");
        String tracked = "POST /world/de/api/tracking/xy xy_id=xy-4711&";
        for (int i = 0; i < 50 && !server.requests.contains(tracked); i++) AppHost.settle(100);
        assertTrue(server.requests.toString(), server.requests.contains(tracked));
    }
}
