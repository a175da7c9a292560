/*
 * Drives the whole app under Robolectric against the game server that AppHost.start returns, and
 * checks that choosing a world reloads the game page in that world's locale. Each test starts from
 * the loading screen or a built activity and acts through views, dialogs or the page's script
 * bridge. It lets queued work run with AppHost.settle or the main looper, then checks the current
 * activity's first locale and the URL its page loaded. A changed world or locale is expected to
 * recreate the activity, which the tests see as a new instance under the same controller.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import de.welsatra.leitstellenspiel.v2.JS.DirectJSBridge;
import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;

import gameserver.GameServerStandIn;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test in this class runs with AppHost.RecordingWebView installed as a shadow, which
 * AppHost.page and shadowOf(page) then read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class WorldSelectionTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** Launches the app and keeps the controller of the Main it starts, which survives recreation. */
    private ActivityController<Main> launchToMain() throws Exception {
        Activity loading = AppHost.launchApp();
        // Polls in up to 80 rounds of AppHost.settle(100) until the loading screen has started an
        // activity; peek leaves that intent queued for the next line to take.
        for (int i = 0; i < 80 && shadowOf(loading).peekNextStartedActivity() == null; i++) AppHost.settle(100);
        // Main is built from the loading screen's own intent, so it gets the extras
        // LoadingActivity put there; setup takes it through create, start and resume.
        return Robolectric.buildActivity(Main.class, shadowOf(loading).getNextStartedActivity()).setup();
    }

    @Test
    public void choosingWorldReloadsMainInItsLocale() throws Exception {
        GameServerStandIn server = AppHost.start();
        ActivityController<Main> controller = launchToMain();
        Main main = controller.get();
        main.showServerSelection();
        Activity selection = AppHost.follow(main, 3000);
        // Lets queued work finish before the list's rows are read.
        AppHost.settle(1000);

        RecyclerView list = selection.findViewById(R.id.server_selection_item_list);
        assertEquals(2, list.getChildCount());
        // Row 1, the second of the two, must be the United States world and show a decoded flag
        // bitmap.
        assertEquals("United States", ((TextView) list.getChildAt(1).findViewById(R.id.server_selection_item_name)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.server_selection_item_flag)).getDrawable()).getBitmap());
        selection.findViewById(R.id.settings_button).performClick();
        // Taking the started intent also removes it from the queue, so it cannot be mistaken for a
        // later start.
        assertEquals(GeneralSettingsActivity.class.getName(), shadowOf(selection).getNextStartedActivity().getComponent().getClassName());

        list.getChildAt(1).performClick();
        assertTrue(selection.isFinishing());
        // Clicking a row finishes the selection screen; its result code and intent are handed to
        // Main through its shadow, as the system would deliver them.
        shadowOf(main).receiveResult(new Intent(main, ServerSelectionActivity.class),
                shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        AppHost.settle(500);

        // A different instance under the same controller shows Main was recreated; the new one
        // must use the US locale and load the us world's page.
        assertNotSame(main, controller.get());
        assertEquals(Locale.US, controller.get().getResources().getConfiguration().getLocales().get(0));
        assertTrue(AppHost.page(controller.get()).getUrl().startsWith(server.url("/world/us/?")));
    }

    @Test
    public void regionSuggestionAndPageChoiceReloadWorld() throws Exception {
        GameServerStandIn server = AppHost.start();
        ActivityController<Main> controller = launchToMain();
        AlertDialog suggestion = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.serverMismatch_title_key), ((TextView) suggestion.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // Accepting the suggestion must store us as the preferred server and load the us world in
        // Main.
        suggestion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
        assertEquals("us", ServerUtilities.getPreferredServer(context).getId());
        assertTrue(AppHost.page(controller.get()).getUrl().startsWith(server.url("/world/us/?")));

        // The page's "App" JavaScript interface is called directly, as page script would call it;
        // "0" must switch to the de world and the de-DE locale.
        WebView page = AppHost.page(controller.get());
        ((DirectJSBridge) shadowOf(page).getJavascriptInterface("App")).changeServer("0");
        AppHost.settle(500);
        assertEquals(new Locale("de", "DE"), controller.get().getResources().getConfiguration().getLocales().get(0));
        assertTrue(AppHost.page(controller.get()).getUrl().startsWith(server.url("/world/de/?")));
    }

    @Test
    public void localizableActivityFollowsStoredLocale() throws Exception {
        AppHost.start();
        // The locale is stored before the activity is built, so it applies from the first
        // creation.
        LocaleHelper.setLocale(context, new Locale("de", "DE"));
        ActivityController<ServerSelectionActivity> controller = Robolectric.buildActivity(ServerSelectionActivity.class).setup();
        ServerSelectionActivity first = controller.get();
        assertEquals(new Locale("de", "DE"), first.getResources().getConfiguration().getLocales().get(0));

        // Another screen changes the locale while this one is in the background.
        controller.pause();
        LocaleHelper.setLocale(context, Locale.US);
        controller.resume();
        // Idling the main looper runs the work that resume queued; afterwards the controller must
        // hold a new instance in the US locale.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, controller.get());
        assertEquals(Locale.US, controller.get().getResources().getConfiguration().getLocales().get(0));
    }
}
