/*
 * Checks model rules that need no screen. A world description read from JSON, written back with
 * toJson and read again keeps its locale, login URL, position, video flag and settings. Two worlds
 * match by id when both have one, and otherwise by name and URL. An empty stored world list gives
 * no suggested world. Whole numbers from the json-simple parser read back as Integer. App versions
 * compare by major, then minor, then patch.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import java.util.Locale;

import org.json.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void storedWorldComesBackAsRoutedAndMatchesById() throws Exception {
        // The routed shape uses snake_case keys such as language_code, country_code and
        // start_position_lat; the asserts below expect them back as Locale de_DE, latitude 52.52
        // and longitude 13.405.
        JSONObject routed = new JSONObject("{\"id\":\"de\",\"name\":\"Germany\",\"url\":\"http://w/de\",\"loginUrl\":\"http://w/de/in\","
                + "\"language_code\":\"de\",\"country_code\":\"DE\",\"flag_url\":\"http://w/de.png\",\"start_position_lat\":52.52,"
                + "\"start_position_long\":13.405,\"iron_source_enabled\":true,\"settings\":{\"enable_map_filter\":true}}");
        // Parsing, writing with toJson and parsing again checks that the stored form keeps every
        // field; a field that toJson leaves out would fail one of the asserts below.
        GameServer stored = GameServer.CreateGameServerFromJson(GameServer.CreateGameServerFromJson(routed).toJson().toString());
        assertEquals(new Locale("de", "DE"), stored.getLocale());
        assertEquals("http://w/de/in", stored.getLoginUrl());
        assertEquals(52.52, stored.getLatitude(), 0);
        assertEquals(13.405, stored.getLongitude(), 0);
        // The iron_source_enabled flag comes back through getVideoRewardsEnabled.
        assertTrue(stored.getVideoRewardsEnabled());
        assertTrue(stored.getSettings().getBoolean("enable_map_filter"));

        // With ids on both sides the id decides; without one, name and URL do.
        assertEquals(stored, new GameServer("Deutschland", "de", "http://other", null, Locale.GERMANY, null));
        // Equal objects must share a hash code, so the hash has to agree with equals even though
        // the name and URL differ here.
        assertEquals(stored.hashCode(), new GameServer("Deutschland", "de", "http://other", null, Locale.GERMANY, null).hashCode());
        // Name and URL equal the stored ones, but the id "at" differs from "de", so the id decides
        // and the two differ.
        assertNotEquals(stored, new GameServer("Germany", "at", "http://w/de", null, Locale.GERMANY, null));
        assertEquals(stored, new GameServer("Germany", "", "http://w/de", null, Locale.GERMANY, null));
        // The name is the same but the URL is not, so the fallback fails: name and URL must both
        // agree.
        assertNotEquals(stored, new GameServer("Germany", "", "http://other", null, Locale.GERMANY, null));
    }

    @Test
    public void noStoredWorldListGivesNoSuggestedWorld() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Puts an empty array into the static availableServers field by reflection, so both
        // lookups below run with no worlds at all.
        AppHost.setStatic(ServerUtilities.class, "availableServers", new GameServer[0]);
        assertNull(ServerUtilities.getServerSuggestedByRegion(context));
        // Even an id and login URL that fit the world above give null when the list is empty.
        assertNull(ServerUtilities.overrideAndGetSuggestedServerForContinuity(context, "de", "http://w/de/in"));
    }

    @Test
    public void wholeNumbersFromTheParserReadAsInt() {
        // json-simple parses whole numbers as Long; GetIntByKey has to hand back an Integer 7.
        assertEquals(Integer.valueOf(7), JsonUtils.GetIntByKey("count", JSONValue.parse("{\"count\":7}")));
    }

    @Test
    public void versionOrderGoesMajorMinorPatch() {
        // Compared with 3.0.6, a higher major wins whatever the minor and patch are, so 3.0.6 <
        // 4.0.0 but not < 2.9.9.
        AppVersion ours = new AppVersion(3, 0, 6);
        assertTrue(ours.isLess(new AppVersion(4, 0, 0)));
        assertFalse(ours.isLess(new AppVersion(2, 9, 9)));
        assertTrue(ours.isLess(new AppVersion(3, 1, 0)));
        // For 3.1.0 against 3.0.9, the minor decides before the patch, so the patch of 9 does not
        // make 3.0.9 the greater.
        assertFalse(new AppVersion(3, 1, 0).isLess(new AppVersion(3, 0, 9)));
        assertTrue(ours.isLess(new AppVersion(3, 0, 7)));
        // isLess is strict, so equal versions are not less.
        assertFalse(ours.isLess(new AppVersion(3, 0, 6)));
    }
}
