package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import gameserver.GameServerStandIn;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: the lightbox over the main screen, its own bridge, its closing and the TOS request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class LightboxTest {
    private GameServerStandIn server;

    @Test
    public void lightboxShowsItsPageOverTheMainScreenRunsItsOwnEventsAndClosesAtHome() throws Exception {
        Main main = startMain();
        WebView page = page(main.mWebView);

        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"lightbox_open\",\"p\":{\"url\":\"/buildings/5\"}}]"));
        WebView box = page(main.mLightbox);
        assertEquals(URLBuilder.GetDomain(main) + "/buildings/5", box.getUrl());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_lightbox_container)).getChildCount());

        AppHost.finishLoading(box);
        answerLightboxPoll(box, "[{\"f\":\"coins\",\"p\":{\"value\":\"9\"}},{\"f\":\"coins_window\",\"p\":{}}]");
        assertEquals("", main.mCoinsDisplay.getText().toString());
        assertEquals(CoinsClaimActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        page.loadUrl("about:blank");
        box.loadUrl(URLBuilder.GetDomain(main) + "/");
        AppHost.finishLoading(box);
        AppHost.settle(300);
        assertNull(main.mLightbox);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.main_lightbox_container)).getChildCount());
        assertEquals(ServerUtilities.getPreferredServer(main).getLoginUrlWithDefaultParams(main), page.getUrl());
    }

    @Test
    public void tosRequestClosesTheLightboxAndSendsTheChoice() throws Exception {
        Main main = startMain();
        WebView page = page(main.mWebView);
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"lightbox_open\",\"p\":{\"url\":\"/buildings/5\"}}]"));

        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"request_tos_acceptance\",\"p\":{}}]"));
        assertNull(main.mLightbox);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(1000);
        assertTrue(server.requests.toString(), server.requests.contains("POST /world/de/api/tos {\"new_tos_value\":true}"));
    }

    /** The lightbox page answers its own bridge poll. */
    private static void answerLightboxPoll(WebView box, String events) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(box.getContext().getString(R.string.js_mobile_bridge_request), shadowOf(box).getLastEvaluatedJavascript());
        shadowOf(box).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(events));
        AppHost.settle(300);
    }

    private static WebView page(WebViewFragment fragment) {
        return fragment.getView().findViewById(R.id.wvf_webview);
    }

    /** Main as LoadingActivity leaves it: the stand-in's worlds stored, the first one preferred. */
    private Main startMain() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        server = AppHost.start();
        JSONArray worlds = server.worlds();
        ServerUtilities.setAvailableServers(context, new GameServer[]{
                GameServer.CreateGameServerFromJson(worlds.getJSONObject(0)), GameServer.CreateGameServerFromJson(worlds.getJSONObject(1))});
        ServerUtilities.setPreferredServer(context, ServerUtilities.getAvailableServers(context)[0]);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AppHost.finishLoading(page(main.mWebView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return main;
    }
}
