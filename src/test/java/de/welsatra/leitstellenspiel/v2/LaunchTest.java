/*
 * Covers the launch path from LoadingActivity to Main: the version label, the stored first world
 * and its locale, LoadingUtils' fallbacks when routing fails, the retry dialog, recreation during
 * loading, the dispatcher world for a signed-in games player, and settings shared into Main. Most
 * tests start the server through AppHost and count or search the requests it recorded. Sign-in is
 * set through a static call on GamesSignInClient and is cleared after each test.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.games.GamesSignInClient;

import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import gameserver.GameServerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class LaunchTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() {
        // Clears the sign-in, so that a code set by signedInPlayerGetsDispatcherWorld doesn't
        // reach other tests.
        GamesSignInClient.setSignedIn(null);
    }

    @Test
    public void launchShowsVersionStoresFirstWorldAndStartsMain() throws Exception {
        AppHost.start();
        Activity loading = AppHost.launchApp();
        assertEquals("3.0.6 (2706)", ((TextView) loading.findViewById(R.id.versionCodetextView)).getText().toString());

        Activity main = AppHost.follow(loading, 8000);
        assertTrue(main instanceof Main);
        // The stored world is JSON under GAME_SERVER and is parsed back here to read its id.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(ServerUtilities.GAME_SERVER, "");
        assertEquals("de", GameServer.CreateGameServerFromJson(stored).getId());
        // Storing the de world also sets the app locale to de_DE.
        assertEquals(new Locale("de", "DE"), LocaleHelper.getLocale(context));
    }

    @Test
    public void routingDownUsesStoredListThenBundledList() throws Exception {
        GameServerStandIn server = AppHost.start();
        List<ServerLoadingResult> results = new ArrayList<>();
        // The first load, with routing up; results collects one ServerLoadingResult per call.
        LoadingUtils.loadGameServer(context, results::add);
        AppHost.settle(1500);

        // With routing down, the list stored by the first load is used, so result 1 still holds
        // the server's de world.
        server.routingDown = true;
        LoadingUtils.loadGameServer(context, results::add);
        AppHost.settle(1500);
        // Removing the stored list leaves only the bundled list for the third load.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(ServerUtilities.STORED_GAME_SERVERS).commit();
        LoadingUtils.loadGameServer(context, results::add);
        AppHost.settle(1500);

        // Each of the three loads reports once, whether from routing or from a fallback.
        assertEquals(3, results.size());
        assertEquals(server.url("/world/de"), results.get(1).gameServer.getMainUrl());
        // The bundled list is sorted for the device's en_US locale.
        assertEquals("en_US", results.get(2).gameServer.getId());
    }

    @Test
    public void failedLoadShowsRetryDialogThatLoadsAgain() throws Exception {
        GameServerStandIn server = AppHost.start();
        // A baseline count of routing requests, compared after the retry.
        long before = server.requests.stream().filter("GET /routing"::equals).count();
        // The failure arrives before the routing answer is delivered on the paused main looper.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).create().get();
        // Delivering a failed result directly makes the activity show the connection error dialog.
        loading.serverLoaded(new ServerLoadingResult(false, null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(loading.getString(R.string.connection_error_dialog_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Dismissing the dialog starts another load, and this time it reaches Main.
        dialog.dismiss();
        assertTrue(AppHost.follow(loading, 8000) instanceof Main);
        AppHost.settle(500);
        // Two more routing requests: one from create and one from the retry.
        assertEquals(before + 2, server.requests.stream().filter("GET /routing"::equals).count());
    }

    @Test
    public void splashRecreatedWhileLoadingLoadsAgainAndStartsMain() throws Exception {
        AppHost.start();
        // The routing answer is not delivered yet on the paused main looper.
        Bundle saved = new Bundle();
        // Creates, saves state and destroys the activity before the routing answer arrives.
        ActivityController<LoadingActivity> first = Robolectric.buildActivity(LoadingActivity.class).create().saveInstanceState(saved).destroy();
        // setup(saved) restores from the saved bundle, and the new instance loads again.
        LoadingActivity recreated = Robolectric.buildActivity(LoadingActivity.class).setup(saved).get();

        // The new instance starts Main and leaves; the destroyed one starts nothing.
        assertTrue(AppHost.follow(recreated, 8000) instanceof Main);
        assertTrue(recreated.isFinishing());
        AppHost.settle(500);
        // The destroyed instance's pending load must not start anything.
        assertNull(shadowOf(first.get()).getNextStartedActivity());
    }

    @Test
    public void signedInPlayerGetsDispatcherWorld() throws Exception {
        GameServerStandIn server = AppHost.start();
        // continuityWorldId picks the world the server's dispatcher returns for a login code.
        server.continuityWorldId = "us";
        // With a code set, the launch asks the dispatcher with it; null, as in signOut, means
        // signed out.
        GamesSignInClient.setSignedIn("code-7");

        AppHost.follow(AppHost.launchApp(), 8000);
        GameServer preferred = ServerUtilities.getPreferredServer(context);
        assertEquals("us", preferred.getId());
        // The dispatcher world's login URL carries the code in a continue query.
        assertEquals(server.url("/world/us/continue?code=code-7"), preferred.getLoginUrl());
        // The code is sent in the dispatcher login path.
        assertTrue(server.requests.contains("GET /dispatcher/login/code-7"));
    }

    @Test
    public void settingsIntentStoresNewServiceUrls() throws Exception {
        GameServerStandIn server = AppHost.start();
        AppHost.follow(AppHost.launchApp(), 8000);
        // The settings JSON carries a new routing URL, marked by v=2, and the dispatcher URL.
        String settings = "{\"routingServiceURL\":\"" + server.url("/routing?v=2") + "\",\"baseDispatcherURL\":\"" + server.dispatcherURL() + "\"}";
        // Sent to Main as ACTION_SEND of type xy/settings with the JSON in EXTRA_TEXT; Main
        // answers by showing a dialog.
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_SEND).setType("xy/settings")
                .putExtra(Intent.EXTRA_TEXT, settings)).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The next load in this process already uses the new settings.
        LoadingUtils.loadGameServer(context, result -> { });
        AppHost.settle(1500);
        assertTrue(server.requests.contains("GET /routing?v=2"));
    }
}
