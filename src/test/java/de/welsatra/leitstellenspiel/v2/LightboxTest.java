/*
 * Robolectric tests that drive the main page's bridge to open a lightbox page over the main
 * screen, then check that the lightbox handles its own bridge events, closes when it loads the
 * game's home URL, and is dismissed by a terms-of-service request whose dialog answer is posted to
 * the server. Both tests start from AppHost.mainWithStoredWorlds() and feed events to the main
 * page through AppHost.answerPoll. The lightbox is reached through main.mLightbox, which is null
 * once it has closed.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import gameserver.GameServerStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: the lightbox over the main screen, its own bridge, its closing and the TOS request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class LightboxTest {

    @Test
    public void lightboxShowsItsPageOverTheMainScreenRunsItsOwnEventsAndClosesAtHome() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);

        // A poll answer is a JSON array of events, each with its function name under "f" and its
        // parameters under "p". The relative url "/buildings/5" is joined to the world's domain,
        // as the next assertions check.
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"lightbox_open\",\"p\":{\"url\":\"/buildings/5\"}}]"));
        WebView box = AppHost.page(main.mLightbox);
        assertEquals(URLBuilder.GetDomain(main) + "/buildings/5", box.getUrl());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_lightbox_container)).getChildCount());

        // The lightbox must finish loading before it polls its own bridge; answerLightboxPoll then
        // answers that poll with the events.
        AppHost.finishLoading(box);
        answerLightboxPoll(box, "[{\"f\":\"coins\",\"p\":{\"value\":\"9\"}},{\"f\":\"coins_window\",\"p\":{}}]");
        // The lightbox's "coins" event leaves the main screen's coin display empty, while its
        // "coins_window" event starts CoinsClaimActivity.
        assertEquals("", main.mCoinsDisplay.getText().toString());
        assertEquals(CoinsClaimActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Blanking the main page first lets the URL check at the end show that closing the
        // lightbox loads the login URL again.
        page.loadUrl("about:blank");
        box.loadUrl(URLBuilder.GetDomain(main) + "/");
        AppHost.finishLoading(box);
        // Gives the close time to run before mLightbox and the container's child count are read.
        AppHost.settle(300);
        assertNull(main.mLightbox);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.main_lightbox_container)).getChildCount());
        assertEquals(ServerUtilities.getPreferredServer(main).getLoginUrlWithDefaultParams(main), page.getUrl());
    }

    @Test
    public void tosRequestClosesTheLightboxAndSendsTheChoice() throws Exception {
        GameServerStandIn server = AppHost.start();
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"lightbox_open\",\"p\":{\"url\":\"/buildings/5\"}}]"));

        // The terms request arrives while the lightbox is open, and the lightbox is gone before
        // the dialog is even answered.
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"request_tos_acceptance\",\"p\":{}}]"));
        assertNull(main.mLightbox);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leads to a POST to the world's tos endpoint with new_tos_value true.
        // The wait covers that request, and the assertion message prints every recorded request if
        // it is missing.
        AppHost.settle(1000);
        assertTrue(server.requests.toString(), server.requests.contains("POST /world/de/api/tos {\"new_tos_value\":true}"));
    }

    /** The lightbox page answers its own bridge poll. */
    private static void answerLightboxPoll(WebView box, String events) throws InterruptedException {
        // Idling the main looper for 500 ms lets the lightbox run its scheduled poll. The last
        // evaluated script must be the bridge request string before its callback is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(box.getContext().getString(R.string.js_mobile_bridge_request), shadowOf(box).getLastEvaluatedJavascript());
        // The events arrive JSON-quoted, the way evaluateJavascript hands back a string result, so
        // the app has to unquote them before parsing.
        shadowOf(box).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(events));
        AppHost.settle(300);
    }
}
