/*
 * Follows the rating prompts that the page starts with show_rate_popup. Liking the game leads to a
 * rate question and then the store page. Disliking it leads to a feedback question and then a
 * support conversation. The popup appears only after a loggedin event has been handled. answer
 * clicks a button on the latest dialog and returns whichever dialog is latest after that, so each
 * step relies on the answer before it having opened a new dialog.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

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

    /** Answers the latest question and returns the one shown next. */
    private static AlertDialog answer(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.settle(300);
        // If the click opened no new dialog, this returns the one that was just answered.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void likingTheGameOpensTheStorePage() throws Exception {
        GameServerStandIn server = AppHost.start();
        Main main = AppHost.launchMain();
        assertTrue(AppHost.answerPoll(AppHost.page(main), LOGGED_IN));
        assertTrue(AppHost.answerPoll(AppHost.page(main), RATE_POPUP));
        assertEquals(main.getString(R.string.likeGameQuestionPopup),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AlertDialog rate = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.rateGameQuestionPopup), shadowOf(rate).getMessage().toString());
        // Cleared so that the store intent is the next started activity.
        shadowOf(main).clearNextStartedActivities();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Polls for up to 50 × 100 ms, about 5 s, until an activity has been started.
        for (int i = 0; i < 50 && shadowOf(main).peekNextStartedActivity() == null; i++) AppHost.settle(100);

        // Accepting the rating tells the server for world de to remove the user from the rate
        // loop.
        assertTrue(server.requests.contains("POST /world/de/api/rate_loop/remove"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market: scheme opens the store's page for this app's own package.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test
    public void dislikingTheGameOpensTheSupportChatOnlyInASession() throws Exception {
        GameServerStandIn server = AppHost.start();
        // Notes the request count so that only requests made after this point are searched for
        // rate_loop.
        int requests = server.requests.size();
        Main main = AppHost.launchMain();
        // Before the login there is no session to rate in.
        assertTrue(AppHost.answerPoll(AppHost.page(main), RATE_POPUP));
        // Before login the popup event is dropped and no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(AppHost.answerPoll(AppHost.page(main), LOGGED_IN));
        assertTrue(AppHost.answerPoll(AppHost.page(main), RATE_POPUP));
        // Counted first, so the assert below checks for exactly one new conversation.
        int conversations = Helpshift.getShownConversationsForTest().size();
        AlertDialog feedback = answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.giveFeedbackGameQuestionPopup), shadowOf(feedback).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(conversations + 1, Helpshift.getShownConversationsForTest().size());
        // Declining the game must not send any rate_loop request.
        assertFalse(server.requests.subList(requests, server.requests.size()).toString().contains("rate_loop"));
    }
}
