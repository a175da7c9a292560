/*
 * Robolectric tests that feed map events through the main page's bridge and check the markers on
 * Main's GoogleMap. Buildings, missions, points of interest and vehicles are added, updated,
 * removed and cleared; a vehicle with special rights cycles through animation frames; and taps on
 * markers open lightboxes. Icons are served by the server started in openMain, whose url() builds
 * the icon paths in the JSON helpers. NATIVE graphics mode lets the tests read real pixel colours
 * from marker icons.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import gameserver.GameServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 7: the page's map events fill the map; a marker tapped twice opens its object's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapObjectsTest {
    /**
     * Set in openMain. The JSON helpers need it for icon URLs, so openMain must run before any of
     * them.
     */
    private GameServerStandIn server;
    private Main main;
    private WebView page;

    @Test
    public void pageEventsAddUpdateAndRemoveMapObjects() throws Exception {
        openMain();
        AppHost.answerNextPoll(page, "[{\"f\":\"map_move\",\"p\":{\"latitude\":52.52,\"longitude\":13.4}},"
                + "{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\",\"user_has_buildings\":\"true\"}}]");
        GoogleMap map = main.mLeitstellenMap.getMap();
        assertEquals(new LatLng(52.52, 13.4), map.getCameraPosition().target);

        // Besides two objects of each kind, the batch holds an empty building_add list and a
        // delete of id 404, which matches nothing. Neither changes the count of eight markers.
        AppHost.answerNextPoll(page, "[" + building(1, "Station 1", 52.50) + "," + building(2, "Station 2", 52.51) + ","
                + mission(5, "Fire", "m5.png") + "," + mission(6, "Crash", "m6.png") + ","
                + "{\"f\":\"poi\",\"p\":[" + poi(21, "Lake") + "," + poi(22, "Park") + "]},"
                + vehicle(9, "Engine", 52.53, "1") + "," + vehicle(10, "Ambulance", 52.54, "0") + ","
                + "{\"f\":\"building_add\",\"p\":[]},{\"f\":\"mission_delete\",\"p\":{\"id\":404}}]");
        // await repeats the check until eight markers exist and every one is visible.
        AppHost.await(() -> {
            for (Marker marker : map.getMarkers()) if (!marker.isVisible()) return false;
            return map.getMarkers().size() == 8;
        });
        // Titles are sorted, so this order says nothing about the order in which markers were
        // added.
        assertEquals("[Ambulance, Crash, Engine, Fire, Lake, Park, Station 1, Station 2]", titles(map));

        // A mission event with an existing id updates that marker. The caption "Fire &amp; smoke"
        // is shown decoded as "Fire & smoke", and the position moves to 52.6.
        AppHost.answerNextPoll(page, "[{\"f\":\"mission\",\"p\":{\"id\":5,\"caption\":\"Fire &amp; smoke\",\"latitude\":52.6,"
                + "\"longitude\":13.4,\"app_icon_path\":\"" + server.url("/images/m5.png") + "\"}},"
                + "{\"f\":\"mission_delete\",\"p\":{\"id\":6}},{\"f\":\"poi_delete\",\"p\":{\"poi_id\":21}},"
                + "{\"f\":\"vehicle_remove\",\"p\":{\"id\":10}},{\"f\":\"vehicle_center_on_map\",\"p\":{\"id\":\"9\"}}]");
        // After this batch the mission with id 6, the point of interest with id 21 and the vehicle
        // with id 10 are gone. vehicle_center_on_map, given the id as the string "9", puts the
        // camera on 52.53, 13.4 at zoom 14.
        assertEquals("[Engine, Fire & smoke, Park, Station 1, Station 2]", titles(map));
        assertEquals(new LatLng(52.6, 13.4), marker(map, "Fire & smoke").getPosition());
        assertEquals(new LatLng(52.53, 13.4), map.getCameraPosition().target);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);

        // clear_map with cleared_filters ["pois"] drops Park, and building_remove_all drops both
        // stations. That leaves Engine and Fire & smoke.
        AppHost.answerNextPoll(page, "[{\"f\":\"clear_map\",\"p\":{\"cleared_filters\":[\"pois\"]}},{\"f\":\"building_remove_all\",\"p\":{}}]");
        assertEquals("[Engine, Fire & smoke]", titles(map));

        // A first tap selects, the second opens the page; the info window opens it at once.
        Marker engine = marker(map, "Engine");
        map.clickMarker(engine);
        assertNull(main.mLightbox);
        map.clickMarker(engine);
        assertEquals(URLBuilder.GetDomain(main) + "/vehicles/9", lightboxUrl());
        map.clickInfoWindow(marker(map, "Fire & smoke"));
        assertEquals(URLBuilder.GetDomain(main) + "/missions/5", lightboxUrl());
    }

    @Test
    public void specialRightsCycleTheAnimationFramesUntilTheyEnd() throws Exception {
        openMain();
        AppHost.answerNextPoll(page, "[" + vehicle(9, "Engine", 52.53, "1") + "]");
        Marker engine = marker(main.mLeitstellenMap.getMap(), "Engine");
        // Waits until the first special-rights frame shows red at pixel (8, 8) before stepping the
        // clock.
        AppHost.await(() -> engine.getIcon() != null && engine.getIcon().getBitmap().getPixel(8, 8) == Color.RED);
        // The two frames of the special-rights animation take turns every 500 ms.
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each 500 ms step switches frames, so red is followed by blue, red, blue.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            colours.add(engine.getIcon().getBitmap().getPixel(8, 8));
        }
        assertEquals(Arrays.asList(Color.BLUE, Color.RED, Color.BLUE), colours);

        // sonderrechte "0" stops the animation. After a further 1000 ms the pixel is unchanged,
        // matches neither frame colour, and the vehicle has moved to 52.55.
        AppHost.answerNextPoll(page, "[" + vehicle(9, "Engine", 52.55, "0") + "]");
        int normal = engine.getIcon().getBitmap().getPixel(8, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(normal, engine.getIcon().getBitmap().getPixel(8, 8));
        assertNotEquals(Color.RED, normal);
        assertNotEquals(Color.BLUE, normal);
        assertEquals(new LatLng(52.55, 13.4), engine.getPosition());
    }

    @Test
    public void objectWithoutIconTakesItsUpdate() throws Exception {
        openMain();
        // This mission has no app_icon_path. The second event with the same id 7 must still
        // replace the caption, leaving one marker.
        String flood = "{\"f\":\"mission\",\"p\":{\"id\":7,\"caption\":\"%s\",\"latitude\":52.57,\"longitude\":13.4}}";
        AppHost.answerNextPoll(page, "[" + String.format(flood, "Flood") + "]");
        AppHost.answerNextPoll(page, "[" + String.format(flood, "Flood over") + "]");
        assertEquals("[Flood over]", titles(main.mLeitstellenMap.getMap()));
    }

    private void openMain() throws Exception {
        server = AppHost.start();
        main = AppHost.launchMain();
        page = AppHost.page(main);
    }

    private String building(long id, String name, double latitude) {
        // Every building has building_type 0 and longitude 13.4; only the id, name and latitude
        // vary.
        return "{\"f\":\"building_add\",\"p\":{\"id\":" + id + ",\"building_type\":0,\"name\":\"" + name + "\",\"latitude\":"
                + latitude + ",\"longitude\":13.4,\"app_icon_path\":\"" + server.url("/images/building.png") + "\"}}";
    }

    private String mission(long id, String caption, String icon) {
        // The latitude is "52.5" followed by the id, so id 5 gives 52.55 and id 6 gives 52.56.
        return "{\"f\":\"mission\",\"p\":{\"id\":" + id + ",\"caption\":\"" + caption + "\",\"address\":\"Main Street\","
                + "\"latitude\":52.5" + id + ",\"longitude\":13.4,\"app_icon_path\":\"" + server.url("/images/" + icon) + "\"}}";
    }

    private String poi(long id, String caption) {
        return "{\"id\":" + id + ",\"caption\":\"" + caption + "\",\"latitude\":52.4,\"longitude\":13.3,\"icon_path\":\""
                + server.url("/images/poi.png") + "\"}";
    }

    private String vehicle(long id, String title, double latitude, String specialRights) {
        // sonderrechte "1" selects the animated special-rights icon and "0" the normal one, as the
        // animation test shows.
        return "{\"f\":\"vehicle_move\",\"p\":{\"id\":" + id + ",\"title\":\"" + title + "\",\"latitude\":" + latitude
                + ",\"longitude\":13.4,\"sonderrechte\":\"" + specialRights + "\",\"app_icon_path_normal\":\""
                + server.url("/images/vehicle.png") + "\",\"app_icon_path_sonderrechte\":\"" + server.url("/images/special.apng") + "\"}}";
    }

    /**
     * Sorting gives a stable string to compare, whatever order getMarkers returns.
     */
    private static String titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        Collections.sort(titles);
        return titles.toString();
    }

    /**
     * Returns the first marker with that title and fails the test if no marker has it.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        throw new AssertionError("no marker " + title);
    }

    /**
     * Settles first so a tap's lightbox has time to open. main.mLightbox must be set by then.
     */
    private String lightboxUrl() throws InterruptedException {
        AppHost.settle(200);
        return AppHost.page(main.mLightbox).getUrl();
    }
}
