/*
 * Drives the general settings screen through Robolectric against the game server from
 * AppHost.start(). One test logs in by answering the page's bridge poll, opens push settings from
 * the toolbar menu, toggles the first setting and checks that leaving the screen posts the full
 * settings model back. The other checks that without a session the push button is disabled, and
 * that a forced click opens nothing and lets the window take touches again.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import gameserver.GameServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class SettingsTest {

    /**
     * Waits for Main to settle, requires the toolbar's general-settings item to be visible, fires
     * it as a menu action and returns the activity that Main starts within 2000 ms.
     */
    private static Activity openGeneralSettings(Main main) throws Exception {
        AppHost.settle(300);
        MenuItem item = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.general_settings_button);
        assertTrue(item.isVisible());
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.general_settings_button, 0);
        return AppHost.follow(main, 2000);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pushSettingsAreListedAndPostedOnLeave() throws Exception {
        GameServerStandIn server = AppHost.start();
        Main main = AppHost.launchMain();
        // A "loggedin" event with a session id is the login the push button needs; answerPoll is
        // true only when the page had a poll waiting for this answer.
        assertTrue(AppHost.answerPoll(AppHost.page(main), "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\"}}]"));
        // the notification permission request
        shadowOf(main).clearNextStartedActivities();

        Activity settings = openGeneralSettings(main);
        settings.findViewById(R.id.pushSettings_button).performClick();
        PushSettingsActivity push = (PushSettingsActivity) AppHost.follow(settings, 3000);
        // Opening the push screen fetches the settings from the server before any row is shown.
        assertTrue(server.requests.contains("GET /world/de/api/push_settings"));

        RecyclerView list = push.findViewById(R.id.push_settings_item_list);
        // The server's stored JSON text at this point; it is both the expected row source and the
        // baseline for detecting the later post.
        String before = server.pushSettings;
        JSONObject sent = new JSONObject(before);
        // One checkbox row per entry of notification_settings, in the same order, so row 0 is
        // entry 0.
        assertEquals(sent.getJSONArray("notification_settings").length(), list.getChildCount());
        CheckBox first = (CheckBox) list.getChildAt(0);
        assertEquals("New missions", first.getText().toString());
        boolean wasOn = first.isChecked();
        assertEquals(sent.getJSONArray("notification_settings").getJSONObject(0).getBoolean("enabled"), wasOn);
        first.performClick();
        // The row recycled for the other setting leaves the toggled one as it is.
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(first), 1);

        push.onBackPressed();
        assertTrue(push.isFinishing());
        // Polls at most 50 times 100 ms (5 s) until the stored text differs from before; if
        // nothing is posted, the assertions below compare against the old value and fail.
        for (int i = 0; i < 50 && before.equals(server.pushSettings); i++) AppHost.settle(100);
        // The whole model goes back: the toggled setting, the untouched one, the server's own keys.
        JSONObject stored = new JSONObject(server.pushSettings);
        // With wasOn true the stored entry 0 must now say enabled false, and its key must be
        // unchanged.
        assertEquals(!wasOn, stored.getJSONArray("notification_settings").getJSONObject(0).getBoolean("enabled"));
        assertEquals("missions", stored.getJSONArray("notification_settings").getJSONObject(0).getString("key"));
        // Entry 1 is compared as whole JSON text, so any added, dropped or changed field fails the
        // test.
        assertEquals(sent.getJSONArray("notification_settings").getJSONObject(1).toString(),
                stored.getJSONArray("notification_settings").getJSONObject(1).toString());
    }

    @Test
    public void pushSettingsNeedALogin() throws Exception {
        AppHost.start();
        // An empty session id is the logged-out state that disables the push button.
        EnabledFeatures.sessionId = "";
        Activity settings = openGeneralSettings(AppHost.launchMain());
        assertFalse(settings.findViewById(R.id.pushSettings_button).isEnabled());

        // Without a session the server refuses: nothing opens and the screen takes touches again.
        Intent intent = new Intent(settings, GeneralSettingsActivity.class).putExtra("isLoggedin", true);
        // Building the screen with isLoggedin true lets the click reach the server even though
        // there is no session.
        GeneralSettingsActivity direct = Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup().get();
        direct.findViewById(R.id.pushSettings_button).performClick();
        // While the request runs, the window ignores touches through FLAG_NOT_TOUCHABLE.
        assertTrue((direct.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // Waits at most 5 s for the flag to be cleared after the refusal.
        for (int i = 0; i < 50 && (direct.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0; i++) {
            AppHost.settle(100);
        }
        assertEquals(0, direct.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertNull(shadowOf(direct).getNextStartedActivity());
        direct.onBackPressed();
        assertTrue(direct.isFinishing());
    }
}
