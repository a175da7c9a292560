/*
 * Robolectric tests of the Main activity around the world's WebView: launch through the loading
 * activity, the loading screen, the toolbar menu, connection errors with retry or a change of
 * world, back handling decided by the page, and links that leave the game domain. Scripts the app
 * runs are recorded in AppHost.RecordingWebView.evaluated. The tests play the page's side by
 * answering the ValueCallbacks stored there by hand.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: the main screen around the world's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class MainScreenTest {

    @Test
    public void launchShowsTheWorldsLoginPageBehindTheLoadingScreenAndItsMenu() throws Exception {
        AppHost.start();
        // An earlier test's flag request, never delivered, would hold this one back.
        AppHost.setStatic(VolleySingleton.class, "instance", null);
        // AppHost.follow waits for the loading activity to hand over to Main, with 8000 as its
        // limit.
        Activity loading = AppHost.launchApp();
        Main main = (Main) AppHost.follow(loading, 8000);
        WebView page = AppHost.page(main);

        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertEquals(main.getString(R.string.title_activity_main), toolbar.getTitle().toString());
        View loadingScreen = main.findViewById(R.id.main_loading_screen);
        // The loading screen and its progress bar stay visible until the page finishes loading.
        // finishLoading below hides the screen.
        assertEquals(View.VISIBLE, loadingScreen.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_loading_screen_progressbar).getVisibility());
        assertEquals(main.getVersion(), ((TextView) main.findViewById(R.id.main_version_text)).getText().toString());
        // The first page loaded is the preferred server's login URL with its default parameters.
        assertEquals(ServerUtilities.getPreferredServer(main).getLoginUrlWithDefaultParams(main), page.getUrl());
        AppHost.finishLoading(page);
        assertEquals(View.GONE, loadingScreen.getVisibility());

        Menu menu = toolbar.getMenu();
        MenuItem world = menu.findItem(R.id.server_selection_item);
        // The world icon is set later than the menu itself. The loop polls up to 50 times, 100 ms
        // apart, for its bitmap to reach 80 pixels wide.
        for (int i = 0; i < 50 && ((BitmapDrawable) world.getIcon()).getBitmap().getWidth() != 80; i++) AppHost.settle(100);
        assertEquals(80, ((BitmapDrawable) world.getIcon()).getBitmap().getWidth());
        main.onOptionsItemSelected(world);
        assertEquals(ServerSelectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(menu.findItem(R.id.general_settings_button));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(GeneralSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The user is not logged in yet, so isLoggedin must be false. The default of true makes
        // the check fail if the extra is missing.
        assertFalse(settings.getBooleanExtra("isLoggedin", true));
        // Blanking the page first lets the check below show that refresh loads the login URL
        // again.
        page.loadUrl("about:blank");
        main.onOptionsItemSelected(menu.findItem(R.id.main_menu_refresh));
        AppHost.settle(300);
        assertEquals(page.getUrl(), ServerUtilities.getPreferredServer(main).getLoginUrlWithDefaultParams(main));
        // Ending the tutorial is done by running tutorial.complete() in the page.
        main.onOptionsItemSelected(menu.findItem(R.id.end_tutorial_item));
        assertEquals("tutorial.complete()", AppHost.lastScript(page));
    }

    @Test
    public void connectionErrorShowsRefreshAndOffersRetryOrOtherWorlds() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, onPageStarted treats the load as failed. The progress bar is
        // hidden, and a refresh button and an error dialog appear.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(page).getWebViewClient().onPageStarted(page, page.getUrl(), null);

        assertEquals(View.VISIBLE, main.findViewById(R.id.main_loading_screen).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_loading_screen_progressbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_loading_screen_refresh).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.connection_error_dialog_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button opens ServerSelectionActivity. The main looper is idled so the
        // click's work runs before the started activity is read.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServerSelectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Keeps the failing URL: both retry and the refresh button must load it again after the
        // page has been blanked.
        String url = page.getUrl();
        page.loadUrl("about:blank");
        // Starting the old URL again while still offline raises a fresh error dialog, and its
        // positive button retries the load.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        assertEquals(url, page.getUrl());
        page.loadUrl("about:blank");
        main.findViewById(R.id.main_loading_screen_refresh).performClick();
        AppHost.settle(300);
        assertEquals(url, page.getUrl());
    }

    @Test
    public void backLeavesOnlyWhenThePageDoesNotHandleIt() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);

        // onBackPressed asks the page through onAndroidBack(). An answer of true means the page
        // handled back and Main stays open; false lets Main finish.
        main.onBackPressed();
        answerLastScript(page, "onAndroidBack()", "true");
        assertFalse(main.isFinishing());
        main.onBackPressed();
        answerLastScript(page, "onAndroidBack()", "false");
        assertTrue(main.isFinishing());
    }

    @Test
    public void linkToAnotherSiteOpensTheBrowserAndGameLinksStay() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // shouldOverrideUrlLoading returns false for a URL on the game domain, so the WebView
        // loads it itself. It returns true for another site, which is handed to the browser as
        // ACTION_VIEW with that URL.
        assertFalse(client.shouldOverrideUrlLoading(page, URLBuilder.GetDomain(main) + "/missions/5"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://other.example/forum"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/forum", browser.getDataString());
    }

    @SuppressWarnings("unchecked")
    private static void answerLastScript(WebView page, String script, String value) {
        assertEquals(script, AppHost.lastScript(page));
        Object[] call = AppHost.RecordingWebView.evaluated.get(AppHost.RecordingWebView.evaluated.size() - 1);
        ((ValueCallback<String>) call[1]).onReceiveValue(value);
    }
}
