/*
 * Checks Main's help button. After the page reports the user and alliance through the bridge, a
 * click shows one Helpshift conversation whose custom issue fields carry the world URL and those
 * values. The page can then hide and show the button through the "App" JavaScript interface,
 * passing a JSON array with one boolean.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.helpshift.Helpshift;

import de.welsatra.leitstellenspiel.v2.JS.DirectJSBridge;

import gameserver.GameServerStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class HelpButtonTest {

    @SuppressWarnings("unchecked")
    private static String field(Map<String, Object> conversation, String name) {
        // Each custom issue field maps to a map holding a "value" entry; a missing field name
        // throws a NullPointerException here.
        return ((Map<String, Map<String, String>>) conversation.get("customIssueFields")).get(name).get("value");
    }

    @Test
    public void helpButtonOpensAConversationAboutThePlayerAndThePageCanHideIt() throws Exception {
        GameServerStandIn server = AppHost.start();
        Main main = (Main) AppHost.follow(AppHost.launchApp(), 20000);
        WebView page = main.findViewById(R.id.wvf_webview);
        AppHost.finishLoading(page);
        AppHost.answerNextPoll(page, "[{\"f\":\"user_id\",\"p\":{\"user_id\":42,\"user_name\":\"Anna\"}},"
                + "{\"f\":\"alliance_id\",\"p\":{\"alliance_id\":7,\"alliance_name\":\"North\"}}]");

        View help = main.findViewById(R.id.main_help_button);
        List<Map<String, Object>> shown = Helpshift.getShownConversationsForTest();
        // The shown list can still hold conversations from earlier tests, so the new one is found
        // by the size taken before the click.
        int before = shown.size();
        help.performClick();
        assertEquals(before + 1, shown.size());
        Map<String, Object> conversation = shown.get(before);
        assertEquals(server.url("/world/de"), field(conversation, "server"));
        // Numbers from the page arrive as strings: user_id 42 becomes "42".
        assertEquals("42", field(conversation, "user_id"));
        assertEquals("Anna", field(conversation, "user_name"));
        assertEquals("North", field(conversation, "alliance_name"));

        // The object registered under "App" is the DirectJSBridge the page calls, so calling it
        // here acts as the page would.
        DirectJSBridge app = (DirectJSBridge) shadowOf(page).getJavascriptInterface("App");
        // The argument is a JSON array as the page sends it; true hides the button and false shows
        // it.
        app.hideFAQButton("[true]");
        assertEquals(View.GONE, help.getVisibility());
        app.hideFAQButton("[false]");
        assertEquals(View.VISIBLE, help.getVisibility());
    }
}
