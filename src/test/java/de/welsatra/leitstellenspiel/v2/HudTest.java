/*
 * Checks Main's HUD and segment buttons after the page sends a loggedin message. The first test
 * follows coin, credit and task-counter messages into the bar. The second clicks each
 * LoggedInSegments button and checks the setMobileView script, the selected state and whether the
 * map or the page container is visible. Both start from AppHost.mainWithStoredWorlds and share the
 * LOGGEDIN message.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 6: the coins and credits bar, the task counter and the logged-in segments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class HudTest {
    /**
     * A loggedin message with start_view map; its flags are sent as the strings "true" and
     * "false", not as JSON booleans.
     */
    private static final String LOGGEDIN = "{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\",\"start_view\":\"map\","
            + "\"user_has_buildings\":\"true\",\"hide_faq_button\":\"false\",\"query_user_location\":\"false\"}}";

    @Test
    public void barShowsCoinsCreditsAndTheTaskCounterAfterLogin() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);
        View hud = main.findViewById(R.id.main_hud);
        // The bar stays hidden until login.
        assertEquals(View.GONE, hud.getVisibility());

        assertTrue(AppHost.answerPoll(page, "[" + LOGGEDIN + ",{\"f\":\"coins\",\"p\":{\"value\":\"1.250\"}},"
                + "{\"f\":\"credits\",\"p\":{\"value\":\"98.000\"}},{\"f\":\"update_task_counter\",\"p\":{\"count\":3,\"new_tasks_present\":true}}]"));
        assertEquals(View.VISIBLE, hud.getVisibility());
        // Values are shown exactly as sent: "1.250" stays a string, dot included.
        assertEquals("1.250", main.mCoinsDisplay.getText().toString());
        assertEquals("98.000", main.mCreditsDisplay.getText().toString());
        // A positive count is padded with one space on each side.
        assertEquals(" 3 ", main.mTasksDisplayButton.getText().toString());
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"update_task_counter\",\"p\":{\"count\":0,\"new_tasks_present\":true}}]"));
        // A count of 0 with new tasks present shows the word New, padded the same way.
        assertEquals(" New ", main.mTasksDisplayButton.getText().toString());
        assertTrue(AppHost.answerPoll(page, "[{\"f\":\"update_task_counter\",\"p\":{}}]"));
        // An empty parameter object clears the counter text.
        assertEquals("", main.mTasksDisplayButton.getText().toString());
    }

    @Test
    public void segmentButtonsSwitchBetweenMapAndPageAndTellThePage() throws Exception {
        Main main = AppHost.mainWithStoredWorlds();
        WebView page = AppHost.page(main);
        assertTrue(AppHost.answerPoll(page, "[" + LOGGEDIN + "]"));
        View map = main.findViewById(R.id.main_map_layout);
        View pages = main.findViewById(R.id.main_webview_fragment_container);
        assertEquals(View.VISIBLE, map.getVisibility());

        // Iterates over every enum value, so a new segment needs a button id and a JS value for
        // this loop to pass.
        for (LoggedInSegments segment : LoggedInSegments.values()) {
            main.findViewById(segment.getButtonId()).performClick();
            assertEquals("setMobileView('" + segment.getJSValue() + "');", AppHost.lastScript(page));
            assertTrue(main.findViewById(segment.getButtonId()).isSelected());
            boolean onMap = segment == LoggedInSegments.Map;
            // Only the Map segment shows the map, and every other segment shows the page
            // container; the hidden view becomes INVISIBLE, not GONE.
            assertEquals(onMap ? View.VISIBLE : View.INVISIBLE, map.getVisibility());
            assertEquals(onMap ? View.INVISIBLE : View.VISIBLE, pages.getVisibility());
        }
    }
}
