package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.helpshift.Helpshift;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class RatingTest {
    private static final String RATE_POPUP = "[{\"f\":\"show_rate_popup\",\"p\":{}}]";
    private static final String LOGGED_IN = "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\"}}]";

    /** The launcher's way to the main screen, its login page loaded. */
    private static Main launchMain() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Activity loading = AppHost.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Main main = (Main) AppHost.follow(loading, 8000);
        for (int i = 0; i < 50 && page(main).getUrl() == null; i++) AppHost.settle(100);
        AppHost.finishLoading(page(main));
        return main;
    }

    private static WebView page(Main main) {
        return main.mWebView.getView().findViewById(R.id.wvf_webview);
    }

    /** Answers the bridge poll with these events once the bridge has asked (it asks on a timer). */
    private static void pageSends(Main main, String events) throws Exception {
        String poll = main.getString(R.string.js_mobile_bridge_request);
        boolean asked = false;
        for (int i = 0; i < 100 && !asked; i++) {
            AppHost.settle(50);
            for (Object[] call : AppHost.RecordingWebView.evaluated) asked |= poll.equals(call[0]);
        }
        assertTrue(AppHost.answerPoll(page(main), events));
    }

    /** Answers the latest question and returns the one shown next. */
    private static AlertDialog answer(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.settle(300);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void likingTheGameOpensTheStorePage() throws Exception {
        GameServerStandIn server = AppHost.start();
        Main main = launchMain();
        pageSends(main, LOGGED_IN);
        pageSends(main, RATE_POPUP);
        assertEquals(main.getString(R.string.likeGameQuestionPopup),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AlertDialog rate = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.rateGameQuestionPopup), shadowOf(rate).getMessage().toString());
        shadowOf(main).clearNextStartedActivities();
        answer(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 50 && shadowOf(main).peekNextStartedActivity() == null; i++) AppHost.settle(100);

        assertTrue(server.requests.contains("POST /world/de/api/rate_loop/remove"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test
    public void dislikingTheGameOpensTheSupportChatOnlyInASession() throws Exception {
        GameServerStandIn server = AppHost.start();
        int requests = server.requests.size();
        Main main = launchMain();
        // Before the login there is no session to rate in.
        pageSends(main, RATE_POPUP);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        pageSends(main, LOGGED_IN);
        pageSends(main, RATE_POPUP);
        int conversations = Helpshift.getShownConversationsForTest().size();
        AlertDialog feedback = answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.giveFeedbackGameQuestionPopup), shadowOf(feedback).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(conversations + 1, Helpshift.getShownConversationsForTest().size());
        assertFalse(server.requests.subList(requests, server.requests.size()).toString().contains("rate_loop"));
    }
}
