/*
 * Tests the link between Main and its page. In most tests AppHost answers the pending bridge poll
 * with a JSON array of events, and the test checks the script or view change each event causes.
 * Others call the DirectJSBridge object registered as App directly, as the page's scripts would,
 * and check Main's views, the preferred world and the loaded URL. The last test builds a Bridge on
 * a bare WebView and counts its polls as the looper clock is stepped.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import de.welsatra.leitstellenspiel.v2.JS.DirectJSBridge;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: the page's events reach Main's handlers through the poll; the page's App interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class BridgeTest {
    @Test
    public void pollRunsTheMainHandlerOfEachEvent() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);

        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"loginWithUniqueClientId\",\"p\":{}}]"));
        // The event makes Main evaluate a call with the id from ServerUtilities.UUID in single
        // quotes; lastScript skips the poll script itself.
        assertEquals("loginWithUniqueClientId('" + ServerUtilities.UUID(main) + "');", AppHost.lastScript(page));
    }

    @Test
    public void emptyAnswerIsIgnoredAndABatchKeepsPercentAndPlusAndSkipsInvalidEvents() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);

        // An empty array must leave Main's state as it was, and the next poll must still come and
        // be answered.
        assertTrue(AppHost.answerPoll(page, "[]"));
        // The middle event has a number for f, so it is dropped while the events on either side
        // still apply; "50%+1" must reach the coins display with % and + intact.
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"coins\",\"p\":{\"value\":\"50%+1\"}},{\"f\":5},"
                + "{\"f\":\"credits\",\"p\":{\"value\":\"7\"}}]"));
        assertEquals("50%+1", main.mCoinsDisplay.getText().toString());
        assertEquals("7", main.mCreditsDisplay.getText().toString());
    }

    @Test
    public void appInterfaceHidesHelpOffersBuildingAndChangesWorld() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        DirectJSBridge app = (DirectJSBridge) shadowOf(AppHost.page(main)).getJavascriptInterface("App");

        // The argument is a JSON array whose first element is the flag: true hides the help button
        // and false shows it again.
        app.hideFAQButton("[true]");
        assertEquals(View.GONE, main.findViewById(R.id.main_help_button).getVisibility());
        app.hideFAQButton("[false]");
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_help_button).getVisibility());

        app.showNewBuildingDialog("[]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With an empty argument list, the dialog's first list item is the building entry.
        assertEquals(main.getString(R.string.dialog_building), dialog.getListView().getAdapter().getItem(0));

        Context context = ApplicationProvider.getApplicationContext();
        WebView page = AppHost.page(main);
        // "1" picks the second of the two worlds stored by mainWithStoredWorlds, which becomes
        // preferred, and the page loads that world's start page.
        app.changeServer("1");
        assertEquals(ServerUtilities.getAvailableServers(context)[1], ServerUtilities.getPreferredServer(context));
        assertEquals(URLBuilder.GetStartPage(context), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void deletedAccountEndsTheSession() throws Exception {
        Main main = AppHost.loggedInMain();
        DirectJSBridge app = (DirectJSBridge) shadowOf(AppHost.page(main)).getJavascriptInterface("App");

        // After a 100 ms settle, the login and start-view flags must be reset, the logged-in panel
        // and HUD hidden, and the preferred world's login URL cleared.
        app.user_delete_success("[]");
        AppHost.settle(100);
        assertFalse(main.isLoggedin);
        assertFalse(main.mShownStartView);
        assertEquals(View.GONE, main.findViewById(R.id.main_logged_in_panel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_hud).getVisibility());
        assertNull(ServerUtilities.getPreferredServer(main).getLoginUrl());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pollRunsAtTheIntervalItIsStartedWith() {
        WebView view = new WebView(ApplicationProvider.getApplicationContext());
        view.loadUrl("http://127.0.0.1/world/de");
        Bridge bridge = new Bridge(view, "poll()");
        // The interval is in milliseconds; eight looper steps of 150 ms cover 1200 ms.
        bridge.restartTimer(1000);
        int polls = 0;
        // Over 1.2 s the page answers each poll at once; polls come at 0 and 1000 ms.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            for (Object[] call : AppHost.RecordingWebView.evaluated) {
                // Only this view's calls count, since the recording list is shared by every web
                // view in the process.
                if (call[2] != view) continue;
                polls++;
                // Removing while looping is allowed because the list is copy-on-write and the loop
                // walks a snapshot; each poll is answered with "null" at once, so none stays
                // outstanding.
                AppHost.RecordingWebView.evaluated.remove(call);
                ((ValueCallback<String>) call[1]).onReceiveValue("null");
            }
        }
        bridge.stopTimer();
        // One poll at the start and one at 1000 ms; a third would need 2000 ms, so a timer that
        // ignored the interval or fired twice would change the count.
        assertEquals(2, polls);
    }
}
