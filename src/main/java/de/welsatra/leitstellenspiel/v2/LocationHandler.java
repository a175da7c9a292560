/*
 * Runs a two-step location permission flow and delivers one-shot location fixes to a
 * LocationCallback. checkLocationPermission starts the flow. If a permission is already held, it
 * asks for a fix right away. Otherwise it shows an explanation dialog whose OK button records a
 * flag in shared preferences and opens the system permission prompt. The activity must forward the
 * prompt's outcome to onRequestPermissionsResult, which either requests a fix or, after a first
 * denial, offers one more prompt. Two persisted flags record how far the flow got, so later calls
 * replay the in-memory last fix or report failure instead of asking again.
 */
package de.welsatra.leitstellenspiel.v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationHandler {

    /**
     * Request code of the first system prompt; onRequestPermissionsResult uses it, apart from the
     * second-try code, to decide whether another prompt may follow.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    public static final int MY_PERMISSIONS_REQUEST_LOCATION_SECOND_TRY = 99999999;

    /**
     * Preference key set once the user taps OK on the first explanation dialog; from then on
     * checkLocationPermission no longer starts the flow.
     */
    private static final String LOCATION_ACCESSED_KEY = "LOCATION_ACCESSED_KEY";

    /**
     * Preference key set when the second-try dialog is answered either way; together with the
     * first key it marks the flow as complete.
     */
    private static final String LOCATION_ACCESSED_SECOND_TIME_KEY = "LOCATION_ACCESSED_SECOND_TIME_KEY";

    private static final String TAG = "LocationHandler";

    /**
     * Coordinates of the last accepted fix, null until one arrives; they live only in this
     * instance, so a new handler starts without them even when the flags are persisted.
     */
    private Double lastLatitude = null;
    private Double lastLongitude = null;

    /**
     * Obtained lazily in requestUpdate and kept for onDestroy, which removes the listener from it.
     */
    protected LocationManager locationManager;

    private LocationCallback locationCallback;

    private static void persistLocationRequest() {
        // apply writes the flag asynchronously, but the in-memory preferences see the value at
        // once, so a read right after this call already returns true.
        SharedPreferences.Editor editor = MainApplication.getAppContext().getSharedPreferences(MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE).edit();
        editor.putBoolean(LOCATION_ACCESSED_KEY, true);
        editor.apply();
    }

    private static void persistSecondLocationRequest() {
        SharedPreferences.Editor editor = MainApplication.getAppContext().getSharedPreferences(MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE).edit();
        editor.putBoolean(LOCATION_ACCESSED_SECOND_TIME_KEY, true);
        editor.apply();
    }

    /**
     * True only after both dialogs were acted on; checkLocationPermission uses it to decide
     * whether a failure also ends the sequence.
     */
    private static boolean isLocationPermissionFullyRequested() {
        SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences(MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE);
        boolean firstRequest = sharedPreferences.getBoolean(LOCATION_ACCESSED_KEY, false);
        boolean secondRequest = sharedPreferences.getBoolean(LOCATION_ACCESSED_SECOND_TIME_KEY, false);
        return firstRequest && secondRequest;
    }

    /**
     * Reports whether the first dialog was acknowledged, whatever the outcome of the system
     * prompt.
     */
    private static boolean getPersistedLocationRequest() {
        SharedPreferences sharedPreferences = MainApplication.getAppContext().getSharedPreferences(MainApplication.getAppContext().getString(R.string.main_sharedpref), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(LOCATION_ACCESSED_KEY, false);
    }

    /**
     * Failure report with -1 for both coordinates, which carry no position.
     */
    private void sendCallback(Boolean success) {
        sendCallback(success, -1, -1);
    }

    private void sendCallback(Boolean success, double latitude, double longitude) {
        if (locationCallback != null) {
            locationCallback.locationReceived(success, longitude, latitude);
        }
    }

    private void sendSequenceFinishedCallback() {
        if (locationCallback != null) {
            locationCallback.onLocationRequestsSequenceFinished();
        }
    }

    /**
     * Dropping the callback makes later fixes or permission results no-ops, because sendCallback
     * and sendSequenceFinishedCallback skip a null callback. A pending single update is removed.
     */
    void onDestroy() {
        if (locationCallback != null) {
            locationCallback = null;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void checkLocationPermission(Activity activity, LocationCallback locationCallbackInstance) {
        locationCallback = locationCallbackInstance;

        // Once the first dialog was acknowledged, no new fix or prompt is started. With a cached
        // fix the caller gets it and the sequence ends, e.g. after a fix at 52.5, 13.4 a later
        // call reports those values at once.
        if (getPersistedLocationRequest()) {
            if (lastLatitude != null && lastLongitude != null) {
                sendCallback(true, lastLatitude, lastLongitude);
                sendSequenceFinishedCallback();
            } else {
                // Without a cached fix this reports failure, and ends the sequence only if the
                // second-try dialog was answered too; otherwise the sequence stays open for a
                // pending second prompt.
                sendCallback(false);

                if (isLocationPermissionFullyRequested()) {
                    sendSequenceFinishedCallback();
                }
            }
        } else {
            // First run: with a permission already granted, requestUpdate starts a fix and no
            // dialog appears; the result arrives through locationListener.
            boolean granted = requestUpdate(activity);
            if (!granted) {
                AlertDialog hintDialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.gps_usage_title))
                        .setMessage(activity.getString(R.string.gps_usage))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is saved before the prompt opens, so even if the prompt
                                // is dismissed the next call takes the cached-fix branch instead
                                // of showing this dialog again.
                                persistLocationRequest();
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .setCancelable(false)
                        .create();

                // A dialog cannot be shown on a finishing or destroyed activity; in that case
                // nothing is persisted and no callback is sent, so a later call restarts the flow.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    hintDialog.show();
                }
            }
        }
    }

    /**
     * use to send the system result to callback
     */
    public void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        // Results for other request codes are ignored.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION
                || requestCode == MY_PERMISSIONS_REQUEST_LOCATION_SECOND_TRY) {

            // Without a context no permission check can run, so the flow ends with a failure.
            if (context == null) {
                sendCallback(false);
                sendSequenceFinishedCallback();
                return;
            }

            // On the first request, a grant of either permission ends the sequence here before the
            // update is requested.
            if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && grantResults.length >= 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    sendSequenceFinishedCallback();
                }
            }

            // The indexes follow the order of the permissions in both requests, fine at 0 and
            // coarse at 1; either one is enough for requestUpdate, which checks both again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                boolean granted = requestUpdate(context);
                // requestUpdate returns false only if neither permission holds at check time.
                if (!granted) {
                    sendCallback(false);
                }
            } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                boolean granted = requestUpdate(context);
                if (!granted) {
                    sendCallback(false);
                }
            } else if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
                final AlertDialog hintDialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.gps_usage_second_try))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                persistSecondLocationRequest();
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION_SECOND_TRY);
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel ends the flow here, since no further prompt will follow.
                                persistSecondLocationRequest();
                                sendCallback(false);
                                sendSequenceFinishedCallback();
                            }
                        })
                        .setCancelable(false)
                        .create();

                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    hintDialog.show();
                }
            } else if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION_SECOND_TRY) {
                Toast.makeText(activity, R.string.location_denied_toast_text, Toast.LENGTH_LONG).show();
                sendCallback(false);
                sendSequenceFinishedCallback();
            } else {
                //Send false callback, no success
                sendCallback(false);
            }
        }
    }

    /**
     * Requests a single location update if a location permission is granted
     */
    @SuppressWarnings({"ResourceType"})
    private boolean requestUpdate(Context context) {
        // Returns false only when neither fine nor coarse location is granted; true does not
        // promise a fix, since with no enabled provider both requests stay unsent.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Each request starts a new sequence, so its first fix is accepted again.
        lastProvider = null;

        // for best accuracy we try to use the gps first, better accuracy
        try {
            // A failure of the GPS request is swallowed here, so the network request below is
            // still made.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            }
        } catch (Exception ex) {
        }

        // The same listener also gets the network fix; with both providers enabled, two fixes may
        // arrive and are filtered in onLocationChanged.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        }

        return true;
    }

    /**
     * One listener serves both providers, so the state in lastProvider spans the GPS and network
     * requests of one requestUpdate.
     */
    private String lastProvider = null;

    /**
     * Receives the single fixes from both providers requested in requestUpdate.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // The first fix of a sequence is always taken; after that, a fix is taken only if the
            // previous one came from the network. For example, network then GPS gives two
            // callbacks with the GPS values last, while GPS then network gives one, because a GPS
            // fix blocks the rest of the sequence.
            if (lastProvider == null || LocationManager.NETWORK_PROVIDER.equals(lastProvider)) {
                lastProvider = location.getProvider();
                lastLatitude = location.getLatitude();
                lastLongitude = location.getLongitude();

                sendCallback(true, location.getLatitude(), location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status and provider changes are only logged; they never trigger a callback.
            Log.v(TAG, "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.v(TAG, "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.v(TAG, "onProviderDisabled");
        }

    };
}
