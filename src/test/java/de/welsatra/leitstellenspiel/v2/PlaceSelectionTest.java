/*
 * Drives the map's point-select modes from page events and the App JavaScript interface. One test
 * creates a building: it searches for a place, draws radius circles, drags the marker and
 * confirms. The other creates an alliance event: its sizes are drawn as a box, then cleared and
 * cancelled. Each test launches Main, feeds events into the page's bridge poll, opens the
 * new-building dialog and picks a mode, then checks the script sent back to the page, the map's
 * markers, circles and polygons, and the fragment's mode. Geocoder is shadowed by Places, whose
 * static known list decides what search and reverse lookup return.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.welsatra.leitstellenspiel.v2.JS.DirectJSBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the page's new-building request puts the map into point-select mode and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, PlaceSelectionTest.Places.class})
public class PlaceSelectionTest {
    // Set by openMain at the start of each test.
    private Main main;
    // Main's WebView, against which AppHost records the scripts run on the page.
    private WebView page;

    /** The geocoding service: whatever is asked, it knows these places. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so it outlives a test; each test clears it after launching Main, and later steps
         * add or replace entries to change the next lookup's answer.
         */
        static final List<Address> known = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // The name is ignored and a copy is returned; an empty list means the place is not
            // found.
            return new ArrayList<>(known);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Reverse lookup reads the same list, so after a drag the first entry's address line
            // becomes the marker title.
            return new ArrayList<>(known);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void buildingPlaceIsSearchedDraggedAndProceeded() throws Exception {
        openMain();
        // Three buildings of types 0, 2 and 7 at latitudes 52.52, 52.53 and 52.54, all on
        // longitude 13.4, sent along with a loggedin event that says the user has buildings.
        AppHost.answerNextPoll(page, "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\",\"user_has_buildings\":\"true\"}},"
                + building(1, 0, 52.52) + "," + building(2, 2, 52.53) + "," + building(3, 7, 52.54) + "]");
        // With the list empty, the first reverse lookup of the new marker finds nothing, which
        // gives the unknown-location title checked below.
        Places.known.clear();

        AlertDialog modes = showNewBuildingDialog();
        // Without alliance_menu only the two building modes are listed; the alliance test sees
        // four.
        assertEquals(2, modes.getListView().getCount());
        shadowOf(modes).clickOnItem(0);
        assertEquals("startBuildingCreation()", AppHost.lastScript(page));
        LeitstellenMapFragment fragment = main.mLeitstellenMap;
        GoogleMap map = fragment.getMap();
        assertEquals(LeitstellenMapFragment.MapPointSelectMode.Building, fragment.getMapPointMode());
        // The point-select marker is added after the three building markers, so it is the last
        // one.
        Marker place = map.getMarkers().get(map.getMarkers().size() - 1);
        // Gives the background reverse lookup time to post its result before the title is read.
        AppHost.settle(200);
        assertEquals(main.getString(R.string.location_search_unknown), place.getTitle());

        // An unknown name leaves the marker; a known one moves it there.
        EditText search = fragment.getView().findViewById(R.id.map_place_search_field);
        search.setText("Nowhere");
        // With known empty the search fails, so the error toast shows and the marker keeps its
        // place.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle(200);
        assertEquals(main.getString(R.string.places_search_error), ShadowToast.getTextOfLatestToast());
        Places.known.add(address("Alexanderplatz, Berlin", 52.5219, 13.4132));
        // The field still says "Nowhere", but Places ignores the name, so this search now gives
        // Alexanderplatz and moves the marker and the camera there.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle(200);
        place = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("Alexanderplatz, Berlin", place.getTitle());
        assertEquals(new LatLng(52.5219, 13.4132), map.getCameraPosition().target);

        // The radius list: types that generate missions, each drawing circles round its buildings.
        fragment.getView().findViewById(R.id.buildingRadiusButton).performClick();
        RecyclerView radii = fragment.getView().findViewById(R.id.building_radius_list);
        // Waits until the adapter is set and both rows are laid out, since the list fills only
        // after the click.
        AppHost.await(() -> radii.getAdapter() != null && radii.getChildCount() == 2);
        radii.getChildAt(1).findViewById(R.id.pushSettingsCheckItem).performClick();
        // Row 1 is expected to hold the type of building 2, which has one building, so it draws
        // one circle of 5000 m around 52.53, 13.4.
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        assertEquals(5000, circle.getRadius(), 0);
        assertEquals(new LatLng(52.53, 13.4), circle.getCenter());
        // The row recycled for the other type leaves the checked one as it is.
        ((RecyclerView.Adapter) radii.getAdapter()).bindViewHolder(radii.getChildViewHolder(radii.getChildAt(1)), 0);
        assertEquals(1, map.getCircles().size());

        // The entry is replaced rather than added, so the reverse lookup after the drag returns
        // only the new address.
        Places.known.set(0, address("Unter den Linden, Berlin", 52.517, 13.389));
        // Dropping the marker starts a reverse lookup of the new position.
        map.dragMarker(place, new LatLng(52.517, 13.389));
        AppHost.settle(200);
        assertEquals("Unter den Linden, Berlin", place.getTitle());

        fragment.getView().findViewById(R.id.map_place_ok).performClick();
        // The position passed back to the page is the dragged one, not the searched one, with
        // latitude first and then longitude.
        assertEquals("proceedBuildingCreation(52.517, 13.389)", AppHost.lastScript(page));
        assertNull(fragment.getMapPointMode());
        // Leaving the mode removes the point marker and every radius circle; the three building
        // markers stay.
        assertEquals(3, map.getMarkers().size());
        assertTrue(map.getCircles().isEmpty());
    }

    @Test
    public void allianceEventSizesDrawTheBoxUntilCancelled() throws Exception {
        openMain();
        // Sizes arrive with id 2 before id 1. The last event carries a plain string instead of an
        // object, and the group later holds two buttons, so it adds no size.
        AppHost.answerNextPoll(page, "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\",\"user_has_buildings\":\"true\"}},"
                + "{\"f\":\"alliance_menu\",\"p\":{\"show\":true}},"
                + "{\"f\":\"alliance_event_size_add\",\"p\":{\"id\":2,\"caption\":\"Large\",\"range_latitude\":0.1,\"range_longitude\":0.2}},"
                + "{\"f\":\"alliance_event_size_add\",\"p\":{\"id\":1,\"caption\":\"Small\",\"range_latitude\":0.05,\"range_longitude\":0.08}},"
                + "{\"f\":\"alliance_event_size_add\",\"p\":\"medium\"}]");
        Places.known.clear();

        AlertDialog modes = showNewBuildingDialog();
        // alliance_menu with show true adds two alliance modes to the two building modes; item 3
        // starts alliance event creation.
        assertEquals(4, modes.getListView().getCount());
        shadowOf(modes).clickOnItem(3);
        assertEquals("startAllianceEventCreation()", AppHost.lastScript(page));
        GoogleMap map = main.mLeitstellenMap.getMap();
        RadioGroup sizes = main.mLeitstellenMap.getView().findViewById(R.id.map_place_alliance_sizes);
        assertEquals(2, sizes.getChildCount());
        // Small is first although it was sent second, so the buttons are not in arrival order.
        assertEquals("Small", ((RadioButton) sizes.getChildAt(0)).getText());
        LatLng at = map.getMarkers().get(0).getPosition();
        // The first size is selected at once, and its box is drawn around the point marker.
        assertEquals(box(at, 0.05, 0.08), map.getPolygons().get(0).getPoints());

        ((RadioButton) sizes.getChildAt(1)).performClick();
        // Choosing another size replaces the polygon rather than adding a second one.
        assertEquals(1, map.getPolygons().size());
        assertEquals(box(at, 0.1, 0.2), map.getPolygons().get(0).getPoints());

        AppHost.answerNextPoll(page, "[{\"f\":\"alliance_event_size_clear\",\"p\":{}}]");
        // alliance_event_size_clear empties the radio group while the mode stays on.
        assertEquals(0, sizes.getChildCount());
        main.mLeitstellenMap.getView().findViewById(R.id.map_place_cancel).performClick();
        assertEquals("cancelAllianceEventCreation()", AppHost.lastScript(page));
        assertNull(main.mLeitstellenMap.getMapPointMode());
        assertTrue(map.getPolygons().isEmpty());
        // Cancelling removes the point marker, and since no buildings were sent in this test, no
        // markers remain.
        assertTrue(map.getMarkers().isEmpty());
    }

    private void openMain() throws Exception {
        // The server is set up before Main is launched.
        AppHost.start();
        main = AppHost.launchMain();
        page = AppHost.page(main);
    }

    private AlertDialog showNewBuildingDialog() throws InterruptedException {
        ((DirectJSBridge) shadowOf(page).getJavascriptInterface("App")).showNewBuildingDialog(null);
        AppHost.settle(200);
        // After the settle, the latest dialog is the list of modes.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String building(long id, long type, double latitude) {
        // Builds one building_add event; the id also makes the name, such as B1 or B2.
        return "{\"f\":\"building_add\",\"p\":{\"id\":" + id + ",\"building_type\":" + type + ",\"name\":\"B" + id
                + "\",\"latitude\":" + latitude + ",\"longitude\":13.4}}";
    }

    private static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** South-west, south-east, north-east, north-west of the marker. */
    private static List<LatLng> box(LatLng at, double latitude, double longitude) {
        // For a marker at 52.5, 13.4 and the Small size (0.05, 0.08), the corners are 52.45/13.32,
        // 52.45/13.48, 52.55/13.48 and 52.55/13.32.
        return Arrays.asList(new LatLng(at.latitude - latitude, at.longitude - longitude),
                new LatLng(at.latitude - latitude, at.longitude + longitude),
                new LatLng(at.latitude + latitude, at.longitude + longitude),
                new LatLng(at.latitude + latitude, at.longitude - longitude));
    }
}
