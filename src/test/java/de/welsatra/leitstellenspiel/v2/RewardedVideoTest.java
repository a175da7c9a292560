/*
 * Tests how rewarded videos reach two pages: the lightbox opened from Main and the free-coins tab
 * of the shop activity. Video availability is switched through an IronSource test hook. Once a
 * page sends pageFinishedLoading it is told setVideosAvailability(...), and it is told again each
 * time availability changes. A watch_video event then either shows a reward toast or a no-video
 * dialog. Main's page polls its bridge too, so the local answerPoll hands events only to the poll
 * of the given page's Bridge.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ironsource.mediationsdk.IronSource;

import de.welsatra.leitstellenspiel.v2.ui.coins.RewardedVideoFragment;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class RewardedVideoTest {
    /**
     * The daily limit is not reached, so the report depends only on IronSource.
     */
    private static final String PAGE_LOADED = "[{\"f\":\"pageFinishedLoading\",\"p\":{\"reached_daily_video_limit\":false}}]";
    private static final String WATCH = "[{\"f\":\"watch_video\",\"p\":{\"iron_source_user_id\":\"42\",\"placement\":\"coins\"}}]";

    /** In the lightbox the page learns when a video is ready; watching it gives the reward toast. */
    @Test
    public void lightboxVideoIsWatched() throws Exception {
        // Set before Main starts, so the first report is false.
        IronSource.setVideoAvailableForTest(false);
        Main main = AppHost.loggedInMain();
        AppHost.answerPoll(AppHost.page(main), "[{\"f\":\"lightbox_open\",\"p\":{\"url\":\"/video_rewards\"}}]");
        WebView lightbox = AppHost.page(main.mLightbox);
        AppHost.finishLoading(lightbox);

        answerPoll(main.mLightbox, PAGE_LOADED);
        assertEquals("setVideosAvailability(false)", AppHost.lastScript(lightbox));
        IronSource.setVideoAvailableForTest(true);
        // No event is sent here: the change in availability alone makes the page receive a new
        // report within the 300 ms settle.
        AppHost.settle(300);
        assertEquals("setVideosAvailability(true)", AppHost.lastScript(lightbox));

        answerPoll(main.mLightbox, WATCH);
        assertEquals(main.getString(R.string.Market_FreeCoins_ToastSuccess), ShadowToast.getTextOfLatestToast());
    }

    /** In the shop's free-coins tab the page learns when no video is left; a watch is refused. */
    @Test
    public void freeCoinsVideoIsRefused() throws Exception {
        IronSource.setVideoAvailableForTest(true);
        Main main = AppHost.loggedInMain();
        main.showCoinsClaimActivity(null);
        // showCoinsClaimActivity starts the shop by intent, and AppHost.launch builds the activity
        // from that intent.
        AppCompatActivity shop = (AppCompatActivity) AppHost.launch(shadowOf(main).getNextStartedActivity());
        WebViewFragment freeCoins = null;
        for (Fragment fragment : shop.getSupportFragmentManager().getFragments()) {
            // The free-coins page is the RewardedVideoFragment's contentFragment, not the tab
            // fragment itself.
            if (fragment instanceof RewardedVideoFragment) freeCoins = ((RewardedVideoFragment) fragment).contentFragment;
        }
        AppHost.finishLoading(AppHost.page(freeCoins));

        answerPoll(freeCoins, PAGE_LOADED);
        assertEquals("setVideosAvailability(true)", AppHost.lastScript(AppHost.page(freeCoins)));
        IronSource.setVideoAvailableForTest(false);
        AppHost.settle(300);
        assertEquals("setVideosAvailability(false)", AppHost.lastScript(AppHost.page(freeCoins)));

        answerPoll(freeCoins, WATCH);
        // A refused watch shows a dialog rather than a toast, with the no-video text as its
        // message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(shop.getString(R.string.Market_FreeCoins_NoVideoAvailable),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** A shop recreated by the system keeps one free-coins page, the one its events reach. */
    @Test
    public void freeCoinsPageIsKeptWhenTheShopIsRecreated() throws Exception {
        Main main = AppHost.loggedInMain();
        main.showCoinsClaimActivity(null);
        AppHost.launch(shadowOf(main).getNextStartedActivity());
        // Robolectric's recreate rebuilds the shop as the system would; the newest controller then
        // holds the new activity.
        AppHost.controllers.get(AppHost.controllers.size() - 1).recreate();
        AppHost.settle(300);
        AppCompatActivity shop = (AppCompatActivity) AppHost.controllers.get(AppHost.controllers.size() - 1).get();
        for (Fragment fragment : shop.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof RewardedVideoFragment)) continue;
            WebViewFragment freeCoins = ((RewardedVideoFragment) fragment).contentFragment;
            // After recreation the tab must hold exactly one child fragment, and it must be the
            // one in contentFragment, which is the page that events are sent to below.
            assertEquals(Collections.singletonList(freeCoins), fragment.getChildFragmentManager().getFragments());
            AppHost.finishLoading(AppHost.page(freeCoins));
            answerPoll(freeCoins, PAGE_LOADED);
            // Only the prefix is checked, because this test does not set availability.
            assertTrue(AppHost.lastScript(AppHost.page(freeCoins)).startsWith("setVideosAvailability("));
            return;
        }
        // Reached only when the shop has no RewardedVideoFragment.
        throw new AssertionError("no free-coins tab");
    }

    /** Answers the bridge poll of this page alone (the main page polls too). */
    @SuppressWarnings("unchecked")
    private static void answerPoll(WebViewFragment page, String events) throws Exception {
        // The private mJavaScriptCallback is read by reflection; it tells this page's poll apart
        // from every other recorded evaluation.
        Field field = Bridge.class.getDeclaredField("mJavaScriptCallback");
        field.setAccessible(true);
        Object callback = field.get(page.getBridge());
        // Settles first so that the page's poll has been recorded.
        AppHost.settle(300);
        for (Object[] call : AppHost.RecordingWebView.evaluated) {
            // Each recorded call holds the script and the callback passed with it; comparing by
            // identity picks this page's pending poll.
            if (call[1] == callback) {
                // Removed before answering so the same poll is not answered twice, and the return
                // right after it stops the loop over the changed list.
                AppHost.RecordingWebView.evaluated.remove(call);
                ((ValueCallback<String>) callback).onReceiveValue(JSONObject.quote(events));
                AppHost.settle(300);
                return;
            }
        }
        throw new AssertionError("no bridge poll pending");
    }
}
