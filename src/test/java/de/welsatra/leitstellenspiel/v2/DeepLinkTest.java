/*
 * Opens app links the way the system would, by resolving a BROWSABLE VIEW intent to the activity
 * whose filter takes it. An eventInfo link reaches DeepLinkLauncherActivity, which kills the
 * process and leaves the event name saved. The following launch reaches Main, whose bridge asks
 * the page to run showEventInfo once the page reports login, and the saved name stays until the
 * page answers true. A second test checks DeepLinkParser's path rules and that an eventInfo link
 * without a name clears a saved one.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class DeepLinkTest {

    /** The system's way to open a link: the activity whose filter takes it. */
    private static Activity open(String link) {
        Context context = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity picks the manifest activity whose filter accepts this scheme and path,
        // and its class name is set on the intent before launching.
        intent.setClassName(context, context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return AppHost.launch(intent);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anEventLinkRestartsTheAppAndTheLoggedInPageShowsTheEvent() throws Exception {
        AppHost.start();
        Activity launcher = open("leitstellenspiel://eventInfo/summer_fire");
        assertTrue(launcher instanceof DeepLinkLauncherActivity);
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Two hops: from the launcher to the next activity, then from that one to Main, with wait
        // limits of 2000 and 8000 ms.
        Main main = (Main) AppHost.follow(AppHost.follow(launcher, 2000), 8000);
        WebView page = AppHost.page(main);
        // Waits up to 50 × 100 ms for Main to start loading its page before the load is finished.
        for (int i = 0; i < 50 && page.getUrl() == null; i++) AppHost.settle(100);
        AppHost.finishLoading(page);
        // the bridge asks the page on a timer
        String poll = main.getString(R.string.js_mobile_bridge_request);
        boolean asked = false;
        // Settles in 50 ms steps, at most 100 times, until the poll script appears.
        for (int i = 0; i < 100 && !asked; i++) {
            AppHost.settle(50);
            for (Object[] call : AppHost.RecordingWebView.evaluated) asked |= poll.equals(call[0]);
        }
        // The loggedin answer is what leads the bridge to send the showEventInfo script.
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\"}}]"));

        ValueCallback<String> pageAnswer = null;
        // Scans every evaluated script and keeps the callback of the last showEventInfo call for
        // summer_fire.
        for (Object[] call : AppHost.RecordingWebView.evaluated) {
            if (call[0].equals("showEventInfo(\"summer_fire\");")) pageAnswer = (ValueCallback<String>) call[1];
        }
        // Only a page that showed the event clears it; otherwise the next login tries again.
        pageAnswer.onReceiveValue("false");
        assertEquals("summer_fire", DeepLinkParser.Companion.getEventName(main));
        pageAnswer.onReceiveValue("true");
        assertNull(DeepLinkParser.Companion.getEventName(main));
    }

    @Test
    public void onlyTheFirstPathSegmentOfAnEventInfoLinkNamesTheEvent() {
        // Only the first segment names the event; day2 is dropped.
        assertEquals("summer_fire", DeepLinkParser.Companion.parseEventDeepLink(Uri.parse("leitstellenspiel://eventInfo/summer_fire/day2")));
        // Another host gives null even when it has a path, and a null Uri also gives null.
        assertNull(DeepLinkParser.Companion.parseEventDeepLink(Uri.parse("leitstellenspiel://missions/summer_fire")));
        assertNull(DeepLinkParser.Companion.parseEventDeepLink(null));

        // A link without a name clears the event an earlier link saved.
        Context context = ApplicationProvider.getApplicationContext();
        DeepLinkParser.Companion.saveEventName(context, "summer_fire");
        // With no path segment there is no event name, and opening the link removes the name saved
        // above.
        open("leitstellenspiel://eventInfo");
        assertNull(DeepLinkParser.Companion.getEventName(context));
    }
}
