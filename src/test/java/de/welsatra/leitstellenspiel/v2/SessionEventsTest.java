/*
 * Feeds session events into Main's page poll and checks what they do. Login switches to the
 * logged-in panel and hands the identity to the preferences and to support. setClientId gets an
 * answer only when the page holds no id or another one. The tests also cover reload,
 * openExternalURL, syncing push topics, tutorial steps that toggle menu items, and faye_down/up
 * together with alliance_menu. Each test starts through startMain, which first turns off the
 * shared TutorialController and then gets Main with stored worlds from AppHost. Scripts run on the
 * page are read back from RecordingWebView.evaluated.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.FirebaseMessaging;
import com.helpshift.Helpshift;

import de.welsatra.leitstellenspiel.v2.JS.DirectJSBridge;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the page's session events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class SessionEventsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void loginShowsTheLoggedInScreenAndIdentityGoesToStorageAndSupport() throws Exception {
        Main main = startMain();
        WebView page = AppHost.page(main);

        // One poll carries four events, handled in order: loggedin with start_view missions,
        // user_id, alliance_id and saveLoginUrl. The flags are sent as the text "true" or "false".
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\",\"start_view\":\"missions\","
                + "\"user_has_buildings\":\"true\",\"hide_faq_button\":\"false\",\"query_user_location\":\"false\"}},"
                + "{\"f\":\"user_id\",\"p\":{\"user_id\":42,\"user_email\":\"a@example.org\",\"user_name\":\"Ann\"}},"
                + "{\"f\":\"alliance_id\",\"p\":{\"alliance_id\":7,\"alliance_name\":\"Red\"}},"
                + "{\"f\":\"saveLoginUrl\",\"p\":{\"loginUrl\":\"" + URLBuilder.GetDomain(main) + "/users/sign_in?t=1\"}}]"));
        assertTrue(main.isLoggedin);
        // The session id from loggedin is kept in the static EnabledFeatures.sessionId.
        assertEquals("s1", EnabledFeatures.sessionId);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_logged_in_panel).getVisibility());
        // start_view missions selects the missions button.
        assertEquals(R.id.logged_in_btn_mission, main.getSelectedLoggedInButton());
        // user_id 42 is stored as a long in the main preferences; 0 is only the default for the
        // read.
        assertEquals(42L, main.getSharedPreferences(main.getString(R.string.main_sharedpref), Context.MODE_PRIVATE).getLong("user_id", 0));
        // The saved login URL keeps its own query t=1, and getLoginUrlWithDefaultParams adds the
        // default params after an &.
        assertEquals(URLBuilder.GetDomain(main) + "/users/sign_in?t=1&" + URLBuilder.GetURLParams(main),
                ServerUtilities.getPreferredServer(main).getLoginUrlWithDefaultParams(main));

        main.findViewById(R.id.main_help_button).performClick();
        // The newest conversation is the one the help button has just opened.
        Map<String, Object> config = Helpshift.getShownConversationsForTest().get(Helpshift.getShownConversationsForTest().size() - 1);
        Map<String, Map<String, String>> fields = (Map<String, Map<String, String>>) config.get("customIssueFields");
        // The ids reach support as string values in the custom issue fields: 42 for the user and 7
        // for the alliance.
        assertEquals("42", fields.get("user_id").get("value"));
        assertEquals("7", fields.get("alliance_id").get("value"));
    }

    @Test
    public void clientIdIsSentOnlyWhenThePageHoldsNoneOrAnother() throws Exception {
        Main main = startMain();
        WebView page = AppHost.page(main);
        // The exact script the app runs to give the page its UUID.
        String call = "setClientId('" + ServerUtilities.UUID(main) + "');";

        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"setClientId\",\"p\":{\"mobileClientId\":\"" + ServerUtilities.UUID(main) + "\"}}]"));
        // The page already holds this app's UUID, so nothing is sent.
        assertEquals(0, timesEvaluated(call));
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"setClientId\",\"p\":{\"mobileClientId\":\"other\"}}]"));
        // Another id in the page makes the app send its own once.
        assertEquals(1, timesEvaluated(call));
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"setClientId\",\"p\":{}}]"));
        // With no mobileClientId at all the id is sent again, which makes two sends in total.
        assertEquals(2, timesEvaluated(call));
    }

    private static long timesEvaluated(String script) {
        // Counts over the whole evaluated log, so the totals grow from one check to the next: 0,
        // then 1, then 2.
        return AppHost.RecordingWebView.evaluated.stream().filter(call -> script.equals(call[0])).count();
    }

    @Test
    public void reloadAndExternalLinks() throws Exception {
        Main main = startMain();
        WebView page = AppHost.page(main);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/help"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        // Registers a browser for this exact URL, so the first openExternalURL finds an activity
        // to start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(browser, info);

        // Starting from about:blank makes the reload show up as a change of URL.
        page.loadUrl("about:blank");
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"reload\",\"p\":{}},{\"f\":\"openExternalURL\",\"p\":{\"url\":\"https://example.org/help\"}},"
                + "{\"f\":\"openExternalURL\",\"p\":{}}]"));
        // reload loads the start page, not the current URL.
        assertEquals(URLBuilder.GetStartPage(main), page.getUrl());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/help", started.getDataString());
        // The second openExternalURL has no url and shows the failure toast instead of starting
        // anything.
        assertEquals(main.getString(R.string.failed_to_open_external_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushChannelSubscribesTheListedTopicsAndDropsTheOthers() throws Exception {
        Main main = startMain();
        WebView page = AppHost.page(main);
        // Cleared after Main starts, so only the topics from these events count.
        FirebaseMessaging.getInstance().getTopics().clear();

        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"mobile_push_channel\",\"p\":{\"list\":[\"world_de\",\"user_42\"]}}]"));
        assertEquals(new HashSet<>(Arrays.asList("world_de", "user_42")), FirebaseMessaging.getInstance().getTopics());
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"mobile_push_channel\",\"p\":{\"list\":[\"user_42\"]}}]"));
        // world_de, which is no longer listed, is unsubscribed.
        assertEquals(new HashSet<>(Arrays.asList("user_42")), FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    public void tutorialStepsShowTheirSegmentAndTheMenuUntilCompleted() throws Exception {
        Main main = startMain();
        WebView page = AppHost.page(main);
        Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();

        // A step with mobile_view buildings turns the tutorial on and selects the buildings
        // button.
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"tutorial_step\",\"p\":{\"mobile_view\":\"buildings\"}}]"));
        assertTrue(TutorialController.getShared().getActive());
        assertEquals(R.id.logged_in_btn_buildings, main.getSelectedLoggedInButton());
        assertTrue(menu.findItem(R.id.end_tutorial_item).isVisible());
        // While the tutorial runs, end-tutorial is shown and refresh is hidden; tutorial_completed
        // swaps them back.
        assertFalse(menu.findItem(R.id.main_menu_refresh).isVisible());
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"tutorial_completed\",\"p\":{}}]"));
        assertFalse(TutorialController.getShared().getActive());
        assertFalse(menu.findItem(R.id.end_tutorial_item).isVisible());
        assertTrue(menu.findItem(R.id.main_menu_refresh).isVisible());
    }

    @Test
    public void fayeDownShowsTheIndicatorUntilUpAndAllianceMenuAddsAllianceModes() throws Exception {
        Main main = startMain();
        WebView page = AppHost.page(main);

        // Both events arrive in one poll.
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"faye_down\",\"p\":{}},{\"f\":\"alliance_menu\",\"p\":{\"show\":true}}]"));
        assertEquals(View.VISIBLE, main.fayeIndicator.getVisibility());
        ((DirectJSBridge) shadowOf(page).getJavascriptInterface("App")).showNewBuildingDialog("[]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Four entries: the two building modes and the two alliance modes that alliance_menu adds.
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"faye_up\",\"p\":{}}]"));
        assertEquals(View.GONE, main.fayeIndicator.getVisibility());
    }

    /** Main as LoadingActivity leaves it, the tutorial not running. */
    private static Main startMain() throws Exception {
        // The TutorialController is shared, so its active flag is reset to keep a value left by an
        // earlier test from changing Main's menu.
        TutorialController.getShared().setActive(false);
        return AppHost.mainWithStoredWorlds();
    }
}
