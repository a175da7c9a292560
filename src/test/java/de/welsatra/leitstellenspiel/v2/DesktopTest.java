/*
 * Exercises MainDesktop's bridge handlers from end to end. The app is launched first so a
 * preferred world is stored; MainDesktop is then built directly and its page finished. Two poll
 * answers follow: the first sets state (connection indicator, tutorial, user and alliance ids,
 * login URL, client id, push topics, session), and the second reverses much of it and triggers the
 * external-URL, shop and reload handlers. Effects are checked in the activity's fields,
 * preferences, Firebase topics and the scripts the recording WebView evaluated, and every handler
 * name must be cached by the bridge. A separate test reads the first group and action of
 * MCInputMapProvider's input map.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;
import com.google.firebase.messaging.FirebaseMessaging;

import de.welsatra.leitstellenspiel.v2.WindowsApp.MCInputMapProvider;

import gameserver.GameServerStandIn;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class DesktopTest {

    @Test
    public void desktopScreenStartedDirectlyRunsItsHandlersThroughTheBridge() throws Exception {
        GameServerStandIn server = AppHost.start();
        Context context = ApplicationProvider.getApplicationContext();
        // The launcher stores the preferred world; the flavor stays MC, so it would start Main.
        Activity loading = AppHost.launchApp();
        // Waits up to 200 × 100 ms for the launch screen to start anything; by then the preferred
        // world has been stored.
        for (int i = 0; shadowOf(loading).getNextStartedActivity() == null; i++) {
            assertTrue("nothing started", i < 200);
            AppHost.settle(100);
        }

        // Built directly instead of followed from the launcher, which would open Main for this
        // flavor.
        MainDesktop desktop = Robolectric.buildActivity(MainDesktop.class).setup().get();
        WebView page = desktop.findViewById(R.id.wvf_webview);
        AppHost.finishLoading(page);
        String uuid = ServerUtilities.UUID(context);
        // setClientId sends "other", but the scripts checked below carry the device UUID from
        // ServerUtilities.UUID.
        AppHost.answerNextPoll(page, "[{\"f\":\"faye_down\",\"p\":{}},{\"f\":\"tutorial_step\",\"p\":{}},"
                + "{\"f\":\"user_id\",\"p\":{\"user_id\":42}},{\"f\":\"alliance_id\",\"p\":{\"alliance_id\":7}},"
                + "{\"f\":\"saveLoginUrl\",\"p\":{\"loginUrl\":\"" + server.url("/world/de/login") + "\"}},"
                + "{\"f\":\"setClientId\",\"p\":{\"mobileClientId\":\"other\"}},{\"f\":\"loginWithUniqueClientId\",\"p\":{}},"
                + "{\"f\":\"mobile_push_channel\",\"p\":{\"list\":[\"alerts\"]}},{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s-1\"}}]");
        // faye_down shows the connection indicator, and faye_up in the next batch hides it again.
        assertEquals(View.VISIBLE, desktop.fayeIndicator.getVisibility());
        assertTrue(TutorialController.getShared().getActive());
        // user_id 42 is stored as a long in the main preferences; 0 is only the default for a
        // missing key.
        assertEquals(42, context.getSharedPreferences(context.getString(R.string.main_sharedpref), 0).getLong("user_id", 0));
        assertTrue(ServerUtilities.getPreferredServer(context).getLoginUrl().endsWith("/world/de/login"));
        // scripts() joins every evaluated script, so these checks find a call anywhere in the
        // history.
        assertTrue(scripts().contains("setClientId('" + uuid + "');"));
        assertTrue(scripts().contains("loginWithUniqueClientId('" + uuid + "');"));
        // The mobile_push_channel list becomes Firebase topic subscriptions.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("alerts"));
        assertTrue(desktop.isLoggedin);
        assertEquals("s-1", desktop.sessionId);

        AppHost.answerNextPoll(page, "[{\"f\":\"faye_up\",\"p\":{}},{\"f\":\"tutorial_completed\",\"p\":{}},"
                + "{\"f\":\"openExternalURL\",\"p\":{}},{\"f\":\"coins_window\",\"p\":{}},"
                + "{\"f\":\"reload\",\"p\":{}},{\"f\":\"loggedout\",\"p\":{}}]");
        assertEquals(View.GONE, desktop.fayeIndicator.getVisibility());
        assertFalse(TutorialController.getShared().getActive());
        // openExternalURL without a URL parameter ends in the failure toast.
        assertEquals(context.getString(R.string.failed_to_open_external_url), ShadowToast.getTextOfLatestToast());
        assertEquals(CoinsClaimActivity.class.getName(), shadowOf(desktop).getNextStartedActivity().getComponent().getClassName());
        // reload loads the start page that URLBuilder builds for this activity.
        assertEquals(URLBuilder.GetStartPage(desktop), shadowOf(page).getLastLoadedUrl());
        assertFalse(desktop.isLoggedin);
        // loggedout clears the login URL stored on the preferred world.
        assertNull(ServerUtilities.getPreferredServer(context).getLoginUrl());

        // Every handler used above must be bound; a null from getCachedFunction fails with the
        // handler's name as the message.
        for (String handler : Arrays.asList("alliance_id", "coins_window", "faye_down", "faye_up", "loggedin", "loggedout",
                "loginWithUniqueClientId", "mobile_push_channel", "openExternalURL", "reload", "saveLoginUrl",
                "setClientId", "tutorial_completed", "tutorial_step", "user_id")) {
            assertNotNull(handler, desktop.mWebView.getBridge().getCachedFunction(handler));
        }
    }

    /**
     * Joins the script text, the first element of each recorded evaluation, one script per line.
     */
    private static String scripts() {
        StringBuilder all = new StringBuilder();
        for (Object[] call : AppHost.RecordingWebView.evaluated) all.append(call[0]).append('\n');
        return all.toString();
    }

    @Test
    public void inputMapOffersTheMouseClick() {
        Context context = ApplicationProvider.getApplicationContext();
        InputMap map = new MCInputMapProvider().onProvideInputMap();
        InputGroup group = map.inputGroups.get(0);
        assertEquals(context.getString(R.string.DesktopApp_InputMap_Group_MOUSE), group.groupLabel);
        InputAction click = group.inputActions.get(0);
        assertEquals(context.getString(R.string.DesktopApp_InputMap_Action_CLICK), click.actionLabel);
        assertEquals(0, click.uniqueId);
        assertEquals(Collections.emptyList(), click.inputControls.keycodes);
        // The click action is bound to a mouse action only: it has no keycodes and a single mouse
        // action value.
        assertEquals(Collections.singletonList(10), click.inputControls.mouseActions);
    }
}
