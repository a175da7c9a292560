/*
 * Robolectric tests of the location flow. A "loggedin" event that asks for the user location makes
 * the app explain GPS use and request location permissions; on a grant the map moves to the first
 * fix, and after two denials a toast appears and the map stays where map_move put it. The third
 * test calls LocationHandler directly to show that each checkLocationPermission call asks for a
 * fix of its own and reports longitude before latitude. Permission answers go through
 * AppHost.answerPermissions, and fixes through the shadow LocationManager.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: a player asked for the location after login gets the map at the first fix. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class LocationTest {
    /**
     * Fine and coarse location are granted together, matching the two results passed to
     * answerPermissions.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * map_move comes first, so the map already sits at 52.52, 13.4 when the location question
     * starts. query_user_location "true" goes with the GPS-usage dialog that confirm then expects.
     */
    private static final String LOGGEDIN = "[{\"f\":\"map_move\",\"p\":{\"latitude\":52.52,\"longitude\":13.4}},"
            + "{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s1\",\"user_has_buildings\":\"true\",\"query_user_location\":\"true\"}}]";
    /**
     * Set by openMainAndLogIn, which each test that reads it calls first.
     */
    private Main main;

    @Test
    public void grantedLocationMovesTheMapToTheFirstFix() throws Exception {
        openMainAndLogIn();
        confirm(R.string.gps_usage);
        // Accepting the explanation leads to a permission request carrying the first-try request
        // code.
        assertEquals(LocationHandler.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(LOCATION);
        // Each 0 matches PackageManager.PERMISSION_GRANTED for one of the two permissions. The
        // shadow grant above makes any later permission check agree with that answer.
        AppHost.answerPermissions(main, 0, 0);

        // The GPS fix wins; the network fix that follows it is not taken.
        fix(LocationManager.GPS_PROVIDER, 48.137, 11.575);
        fix(LocationManager.NETWORK_PROVIDER, 50.1, 8.7);
        // The camera target is the GPS fix 48.137, 11.575, not the network fix 50.1, 8.7 that
        // arrived after it.
        assertEquals(new LatLng(48.137, 11.575), main.mLeitstellenMap.getMap().getCameraPosition().target);
    }

    @Test
    public void deniedTwiceKeepsThePageStartPosition() throws Exception {
        openMainAndLogIn();
        confirm(R.string.gps_usage);
        // Each -1 matches PERMISSION_DENIED. A first denial brings up a second explanation rather
        // than ending the flow.
        AppHost.answerPermissions(main, -1, -1);
        confirm(R.string.gps_usage_second_try);
        // The second request carries its own request code, which is how the two tries are told
        // apart.
        assertEquals(LocationHandler.MY_PERMISSIONS_REQUEST_LOCATION_SECOND_TRY, shadowOf(main).getLastRequestedPermission().requestCode);
        AppHost.answerPermissions(main, -1, -1);

        // After the second denial the camera keeps the map_move position 52.52, 13.4.
        assertEquals(main.getString(R.string.location_denied_toast_text), ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(52.52, 13.4), main.mLeitstellenMap.getMap().getCameraPosition().target);
    }

    @Test
    public void heldPermissionReportsEachChecksFixLongitudeFirst() throws Exception {
        // Permissions are granted before the handler runs, and the test answers no dialog. A plain
        // Activity is enough as host.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationHandler handler = new LocationHandler();
        List<String> received = new ArrayList<>();
        LocationCallback callback = new LocationCallback() {
            @Override
            public void locationReceived(Boolean successful, double longitude, double latitude) {
                received.add(longitude + "," + latitude);
            }

            @Override
            public void onLocationRequestsSequenceFinished() {
            }
        };
        // Each check asks for a new fix, and its GPS fix reaches the callback too.
        for (double latitude : new double[]{48.137, 50.1}) {
            handler.checkLocationPermission(activity, callback);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(11.5);
            shadowOf(handler.locationManager).simulateLocation(location);
            AppHost.settle(100);
        }
        // One entry per loop pass shows that the second check got its own fix.
        assertEquals(Arrays.asList("11.5,48.137", "11.5,50.1"), received);
    }

    private void openMainAndLogIn() throws Exception {
        AppHost.start();
        main = AppHost.launchMain();
        AppHost.answerNextPoll(AppHost.page(main), LOGGEDIN);
    }

    /**
     * Checks that the latest dialog shows the given message resource, presses its positive button
     * and runs the looper for 100 ms.
     */
    private static void confirm(int message) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ApplicationProvider.<Context>getApplicationContext().getString(message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
    }

    /**
     * Delivers a fix through main's LocationManager system service. The settle lets the resulting
     * callback reach the map before the caller asserts.
     */
    private void fix(String provider, double latitude, double longitude) throws InterruptedException {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        AppHost.settle(100);
    }
}
