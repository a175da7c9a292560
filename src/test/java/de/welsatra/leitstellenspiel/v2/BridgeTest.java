package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import de.welsatra.leitstellenspiel.v2.EventBusMessages.AccountDeletedEvent;
import de.welsatra.leitstellenspiel.v2.JS.DirectJSBridge;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: the page's events reach Main's handlers through the poll; the page's App interface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class BridgeTest {
    private boolean accountDeleted;

    @Test
    public void pollRunsTheMainHandlerOfEachEvent() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);

        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"loginWithUniqueClientId\",\"p\":{}}]"));
        assertEquals("loginWithUniqueClientId('" + ServerUtilities.UUID(main) + "');", AppHost.lastScript(page));
    }

    @Test
    public void emptyAnswerIsIgnoredAndABatchKeepsPercentAndPlusAndSkipsInvalidEvents() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);

        assertTrue(AppHost.answerPoll(page, "[]"));
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"coins\",\"p\":{\"value\":\"50%+1\"}},{\"f\":5},"
                + "{\"f\":\"credits\",\"p\":{\"value\":\"7\"}}]"));
        assertEquals("50%+1", main.mCoinsDisplay.getText().toString());
        assertEquals("7", main.mCreditsDisplay.getText().toString());
    }

    @Test
    public void appInterfaceHidesHelpOffersBuildingChangesWorldAndReportsDeletion() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        DirectJSBridge app = (DirectJSBridge) shadowOf(AppHost.page(main)).getJavascriptInterface("App");

        app.hideFAQButton("[true]");
        assertEquals(View.GONE, main.findViewById(R.id.main_help_button).getVisibility());
        app.hideFAQButton("[false]");
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_help_button).getVisibility());

        app.showNewBuildingDialog("[]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_building), dialog.getListView().getAdapter().getItem(0));

        EventBus.getDefault().register(this);
        app.user_delete_success("[]");
        EventBus.getDefault().unregister(this);
        assertTrue(accountDeleted);

        Context context = ApplicationProvider.getApplicationContext();
        WebView page = AppHost.page(main);
        app.changeServer("1");
        assertEquals(ServerUtilities.getAvailableServers(context)[1], ServerUtilities.getPreferredServer(context));
        assertEquals(URLBuilder.GetStartPage(context), shadowOf(page).getLastLoadedUrl());
    }

    @Subscribe
    public void onAccountDeleted(AccountDeletedEvent event) {
        accountDeleted = true;
    }
}
