/*
 * Shows the game map in a MapView and manages the overlays that exist only on it: a draggable
 * marker for picking a place, a red rectangle for the area of an alliance event, building range
 * circles and a place search field. A host calls switchToPointSelectMode, which shows the action
 * panels, fetches the building radius list once over HTTP, drops a marker at the camera centre and
 * looks up its address. The user then moves the marker by dragging it or by searching for a name,
 * and OK or Cancel is reported through OnMapActions until switchToNormal removes everything again.
 * The map arrives asynchronously in onMapReady, so most methods check mMap for null, and padding
 * is stored so it can be applied once the map exists. Lifecycle calls are forwarded to the
 * MapView.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import de.welsatra.leitstellenspiel.v2.Model.AllianceEventSize;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragement mit der Karte und den Elementen, welche nur auf der Karte sichtbar sind
 */
public class LeitstellenMapFragment extends Fragment implements OnMapReadyCallback, TextView.OnEditorActionListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener,
        TutorialDelegate, CompoundButton.OnCheckedChangeListener {

    private LinearLayout mActionPanel; // Panel für Aktion: "Platz auswählen"
    private RadioGroup mAllianceSizesBtnGroup; // Radiogroup für Allianceevent/Mission Größen
    /**
     * Receives every lifecycle call this fragment gets, because a MapView only works when its host
     * forwards them.
     */
    private MapView mMapView;

    /**
     * Null until onMapReady runs; methods that may run earlier check it and return without doing
     * anything.
     */
    private GoogleMap mMap;
    /**
     * Created in the constructor and handed the map in onMapReady; it keeps the game objects and
     * the drawn radius circles.
     */
    private MapGameManager mMapManager;
    /**
     * Receives OK, Cancel, game object clicks and camera moves; while it is null these events are
     * dropped.
     */
    private OnMapActions mOnMapAction;
    /**
     * The single selection marker; newMarker removes the previous one before adding a new one, so
     * at most one is on the map.
     */
    private Marker mNewMarker;
    /**
     * Redrawn by drawRect and removed when a mode without sizes starts or when the map returns to
     * normal.
     */
    private Polygon mRegion; // Markierte Region
    private EditText mPlaceSearchField;
    private LinearLayout mPlaceSearchPanel;
    private AllianceEventSize mCurrentSize; // Aktuelle Größe einer Lvakation
    private MapPointSelectMode mMapPointMode; // Der Modus zum Platz ausahen
    private ArrayList<AllianceEventSize> mAllianceEventSizes; // Lister er Alliance Größen
    private boolean mUpdateMode; // Result ist nur für Updatezwecke
    private String mTargetObject; // Update für ..
    /**
     * Left, top, right and bottom in pixels, the order setPadding takes; values set before the map
     * is ready are applied in onMapReady.
     */
    private int[] mMapPadding;

    private Button mBuildingRadiusButton;
    private RecyclerView mListView;
    /**
     * Empty until the radius request succeeds; requestRadiuses skips the request while it holds
     * data, and switchToNormal resets it so the next selection fetches again.
     */
    private BuildingRadiusViewModel radiusModel = new BuildingRadiusViewModel();
    private BuildingRadiusListAdapter mAdapter;
    /**
     * While the marker is dragged the rectangle follows it, and when the drag ends the new
     * position is looked up to replace the marker title.
     */
    private GoogleMap.OnMarkerDragListener mOnDragListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
            // The title still names the old position until the lookup started at drag end replaces
            // it.
            marker.hideInfoWindow();
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // drawRect does nothing until an alliance event size has been chosen.
            drawRect();
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // A new task is created each time because an AsyncTask instance can be executed only
            // once.
            new SearchForLocationTask().execute(marker.getPosition());
            drawRect();
        }
    };
    /**
     * Id of the marker tapped last; a second tap on the same marker opens its dialog, and a tap on
     * the empty map clears it.
     */
    private String mSelectedMarkerId;

    /**
     * Konstruktor
     */
    public LeitstellenMapFragment() {
        mMapView = null;
        mRegion = null;
        mMapPointMode = null;
        // No padding until the host sets top or bottom padding.
        mMapPadding = new int[]{0, 0, 0, 0};
        mUpdateMode = false;
        mTargetObject = null;
        // The manager exists before the map does, so callers can use getMapManager at any time.
        mMapManager = new MapGameManager();
        mSelectedMarkerId = null;
    }

    public static LeitstellenMapFragment newInstance() {
        return new LeitstellenMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leitstellen_map, container, false);
        mMapView = view.findViewById(R.id.leitstellen_map_view);
        // MapView needs onCreate with the saved state before the map can be requested; getMapAsync
        // later calls onMapReady on this fragment.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        mPlaceSearchField = view.findViewById(R.id.map_place_search_field);
        mPlaceSearchField.setOnEditorActionListener(this);
        mPlaceSearchPanel = view.findViewById(R.id.map_place_search_panel);
        // The search field and panel get a dark grey background and white text to match the dark
        // theme.
        if (Utils.isDarkModeOn()) {
            int darkcolor = Color.DKGRAY;
            mPlaceSearchField.setBackgroundColor(darkcolor);
            mPlaceSearchPanel.setBackgroundColor(darkcolor);
            mPlaceSearchField.setTextColor(Color.WHITE);
        }


        mBuildingRadiusButton = view.findViewById(R.id.buildingRadiusButton);
        mBuildingRadiusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuildingRadius();
            }
        });
        mActionPanel = view.findViewById(R.id.map_place_action_panel);
        mActionPanel.findViewById(R.id.map_place_cancel).setOnClickListener(this);
        mActionPanel.findViewById(R.id.map_place_ok).setOnClickListener(this);
        mAllianceSizesBtnGroup = view.findViewById(R.id.map_place_alliance_sizes);
        // Buttons are created per size in createAllianceSizesBtnGroup, so any children from the
        // layout are removed here.
        mAllianceSizesBtnGroup.removeAllViews();

        mAllianceSizesBtnGroup.setOnCheckedChangeListener(this);

        // The adapter is attached only when the radius data arrives in requestRadiuses.
        mListView = view.findViewById(R.id.building_radius_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        DividerItemDecoration divider = new DividerItemDecoration(mListView.getContext(), layoutManager.getOrientation());

        mListView.addItemDecoration(divider);
        mListView.setLayoutManager(layoutManager);

        return view;
    }

    /**
     * Fetches the building radius list with a GET request that carries the session cookie. On
     * success the JSON is parsed into radiusModel and a new adapter is attached whose check
     * listener is this fragment, so toggling an entry calls onCheckedChanged and redraws the
     * circles. On error the model stays empty and the next call tries again.
     */
    void requestRadiuses() {
        // Data is already loaded, so no request is sent.
        if (!radiusModel.isEmpty()) return;

        // Copied into a final local so the anonymous request class can read it in getHeaders.
        final String sessionID = EnabledFeatures.sessionId;
        // The queue serves only this one request and is stopped in both the success and the error
        // handler.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        StringRequest stringrequest;
        stringrequest = new StringRequest(
                Request.Method.GET,
                URLBuilder.GetBuildingsInfo(getContext()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        radiusModel = BuildingRadiusViewModel.Companion.fromJSON(response);
                        mAdapter = new BuildingRadiusListAdapter(getContext(), radiusModel);
                        mListView.setAdapter(mAdapter);
                        mAdapter.setMCheckListener(LeitstellenMapFragment.this);
                        mAdapter.notifyDataSetChanged();
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Cookie", "_session_id=" + sessionID);
                return params;
            }
        };
        queue.add(stringrequest);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets the tutorial call startTutorial and endTutorial on this fragment; onDestroy sets
        // the delegate back to null.
        TutorialController.getShared().setMapPointDelegate(this);
    }

    /**
     * The stored appearance decides the style: SYSTEM uses the night style only in dark mode, DARK
     * always uses it, LIGHT sets no style (the default look). Any other value leaves the current
     * style unchanged. mMap must be set before this is called.
     */
    public void setMapStyle() {
        int mapStyle = SharedPreferencesHelper.Companion.getMapAppearance(MainApplication.getAppContext());
        if (mapStyle == FilterOptionsActivity.MapAppearance.SYSTEM.getIntValue()) {
            if (Utils.isDarkModeOn()) {
                mMap.setMapStyle(new MapStyleOptions(this.getResources().getString(R.string.map_style_night)));
            } else {
                mMap.setMapStyle(null);
            }
        } else if (mapStyle == FilterOptionsActivity.MapAppearance.DARK.getIntValue()) {
            mMap.setMapStyle(new MapStyleOptions(this.getResources().getString(R.string.map_style_night)));
        } else if (mapStyle == FilterOptionsActivity.MapAppearance.LIGHT.getIntValue()) {
            mMap.setMapStyle(null);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Applied here for the first map and again in onResume when the fragment returns.
        setMapStyle();

        // Set Manager
        mMapManager.setMap(mMap);

        mMap.setOnInfoWindowClickListener(this);

        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerDragListener(mOnDragListener);

        // Padding set before the map existed is applied now from the stored array.
        mMap.setPadding(mMapPadding[0], mMapPadding[1], mMapPadding[2], mMapPadding[3]);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Camera idle events report the visible bounds to the host and redraw the radius circles.
        mMap.setOnCameraIdleListener(this);
    }

    /**
     * Bewegt die Kamera zum angegebenen Ort
     *
     * @param pos  Ziel
     * @param zoom Zoom Stufe
     */
    public void moveMap(LatLng pos, float zoom) {
        // A call made before the map is ready is dropped, not queued.
        if (mMap == null || pos == null) {
            Log.d("Map", "Map is not ready for move.");
            return;
        }
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pos, zoom);
        mMap.moveCamera(update);
    }

    /**
     * Same as moveMap, but the camera moves with an animation instead of jumping.
     */
    public void animMap(LatLng pos, float zoom) {
        if (mMap == null || pos == null) {
            Log.d("Map", "Map is not ready for move.");
            return;
        }
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pos, zoom);
        mMap.animateCamera(update);
    }

    /**
     * Ändert den Typ der Kartendarstellung
     *
     * @param type Deklariert in der Map API
     */
    public void switchMapDisplayType(int type) {
        // Before onMapReady the type is not stored, so the call has no effect.
        if (mMap != null) {
            mMap.setMapType(type);
        }
    }

    /**
     * Versetzt die Karte in ein Modus in dem die Nutzer einen Ort auswählen soll
     */
    public void switchToPointSelectMode(MapPointSelectMode mode, boolean isUpdateMode, String targetObject) {
        // Started first so the radius list can load while the user picks a place; it returns at
        // once if the data is already there.
        requestRadiuses();
        mMapPointMode = mode;
        mUpdateMode = isUpdateMode;
        mTargetObject = targetObject;

        // Einblenden
        mActionPanel.setVisibility(View.VISIBLE);
        mPlaceSearchPanel.setVisibility(View.VISIBLE);
        mBuildingRadiusButton.setVisibility(View.VISIBLE);
        mPlaceSearchField.setText("");
        // Spezifische Aktionen
        switch (mode) {
            case Building:
            case POI:
            case AllianceMission:
                mAllianceSizesBtnGroup.setVisibility(View.INVISIBLE);
                if (mRegion != null) {
                    mRegion.remove();
                    mRegion = null;
                }
                break;
            case AllianceEvent:
                createAllianceSizesBtnGroup();
                mAllianceSizesBtnGroup.setVisibility(View.VISIBLE);
                break;
        }
        // Starte bei aktuellem Zentrum
        if (mNewMarker == null && mMap != null) {
            LatLng p = mMap.getCameraPosition().target;
            if (p != null) {
                newMarker(null, p);
                new SearchForLocationTask().execute(p);
            }
        }
        // The bottom padding equals the action panel height, so camera moves centre on the part of
        // the map the panel does not cover.
        setMapBottomPadding(mActionPanel.getHeight());
    }

    /**
     * Versetzt die Karte in einen normal zu nutzenden Modus
     */
    public void switchToNormal() {
        // Circles are cleared and the radius model reset, so the next selection mode fetches fresh
        // data.
        getMapManager().clearCircles();
        radiusModel = new BuildingRadiusViewModel();
        mListView.setAdapter(null);
        mAdapter = null;
        if (mBuildingRadiusButton != null) {
            mBuildingRadiusButton.setVisibility(View.INVISIBLE);
        }
        if (mListView != null && mListView.getVisibility() == View.VISIBLE) {
            mListView.setVisibility(View.INVISIBLE);
        }

        mMapPointMode = null;
        mUpdateMode = false;
        mActionPanel.setVisibility(View.INVISIBLE);
        mPlaceSearchPanel.setVisibility(View.GONE);
        mAllianceSizesBtnGroup.setVisibility(View.INVISIBLE);
        mBuildingRadiusButton.setVisibility(View.INVISIBLE);
        // Marker enfernen
        if (mNewMarker != null) {
            mNewMarker.remove();
            mNewMarker = null;
        }
        // Region entfernen
        if (mRegion != null) {
            mRegion.remove();
            mRegion = null;
        }
        // The action panel is hidden, so the space it took is given back to the map.
        setMapBottomPadding(0);
    }

    // region Search

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search, Done and Go all start the search and the event counts as handled; any other
        // action returns false and is left to the field.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
            String name = v.getText().toString();
            searchForPlaceByName(name);
            closeInput();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Without a listener neither button does anything.
        if (mOnMapAction == null) {
            return;
        }
            switch (v.getId()) {
                case R.id.map_place_ok:
                    // The position stays null if no marker exists, for example when the map was
                    // not ready as the mode started.
                    LatLng pos = null;
                    if (mNewMarker != null) {
                        pos = mNewMarker.getPosition();
                    }
                    // In update mode the target object passed to switchToPointSelectMode is handed
                    // on as well.
                    if (mUpdateMode == false) {
                        mOnMapAction.onSelectPosition(pos, mMapPointMode, mCurrentSize);
                    } else {
                        mOnMapAction.onSelectPositionInUpdateMode(pos, mMapPointMode, mCurrentSize, mTargetObject);
                    }
                    break;
                case R.id.map_place_cancel:
                    mOnMapAction.onCancel();
                    break;
            }
    }
    // endregion

    // region Alliance Event Größe ausahen

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each radio button carries its AllianceEventSize as its tag, set in
        // createAllianceSizesBtnGroup.
        View radioButton = group.findViewById(checkedId);
        if (radioButton != null) {
            setCurrentSize((AllianceEventSize) radioButton.getTag());
        }
    }

    /**
     * The box spans the size's latitude and longitude range on each side of the marker, or of the
     * camera centre if there is no marker. When the check below finds a corner of the box outside
     * the visible region, the camera is fitted to it with the region zoom padding.
     */
    private void setCurrentSize(AllianceEventSize s) {
        mCurrentSize = s;
        // drawRect needs the marker, so without one no rectangle is drawn, but the camera is still
        // fitted below.
        drawRect();
        if (mCurrentSize != null) {
            LatLng pos;
            if (mNewMarker != null) {
                pos = mNewMarker.getPosition();
            } else {
                pos = mMap.getCameraPosition().target;
            }
            // For a position (50.0, 8.0) with a range of 0.05 latitude and 0.08 longitude the
            // corners are (49.95, 7.92) and (50.05, 8.08).
            LatLng p1 = new LatLng(pos.latitude - s.getRangeLatitude(), pos.longitude - s.getRangeLongitude());
            LatLng p2 = new LatLng(pos.latitude + s.getRangeLatitude(), pos.longitude + s.getRangeLongitude());
            LatLngBounds bounds = new LatLngBounds.Builder().include(p1).include(p2).build();
            LatLngBounds region = mMap.getProjection().getVisibleRegion().latLngBounds;
            // If both corners are already visible the camera stays where it is.
            if (region == null || !region.contains(bounds.northeast) || !region.contains(bounds.southwest)) {
                int padding = Math.round(getResources().getDimension(R.dimen.map_region_zoom_padding));
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mMap.moveCamera(update);
            }
        }
    }

    // endregion

    // region Search for places by name

    private void searchForPlaceByName(String name) {
        // No context means the fragment is detached, and an empty name starts no search.
        if (getContext() == null) {
            return;
        }
        if (name != null && name.isEmpty() == false) {
            new SearchForPlaceTask().execute(name);
        }
    }

    /**
     * Turns a place name into coordinates off the main thread and puts the selection marker on the
     * first result.
     */
    private class SearchForPlaceTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... strings) {
            if (getContext() == null || strings.length == 0) {
                return null;
            }
            String name = strings[0];
            if (name == null || name.isEmpty()) {
                return null;
            }
            Geocoder geocoder = new Geocoder(getContext());
            List<Address> result = null;
            try {
                // At most five results are asked for; an IOException leaves the result null, which
                // shows the error toast.
                result = geocoder.getFromLocationName(name, 5);
            } catch (IOException e) {
                Log.d("Geocoder", e.toString());
            }
            return result;
        } // async

        @Override
        protected void onPostExecute(List<Address> addresses) {
            // The fragment may have been detached while the lookup ran, so the result is dropped.
            if (getContext() == null) {
                return;
            }
            if (addresses == null || addresses.isEmpty()) {
                Toast.makeText(getContext(), R.string.places_search_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the first address is used; newMarker replaces the current marker, moves the
            // camera there and uses the address as the title.
            Address a = addresses.get(0);
            LatLng pos = new LatLng(a.getLatitude(), a.getLongitude());
            String description = Utils.AdressToString(a);
            newMarker(description, pos);
        } // onPost
    } // class

    // endregion

    // region Search for location

    private class SearchForLocationTask extends AsyncTask<LatLng, Void, List<Address>> {

        /**
         * Turns the marker position into an address off the main thread; the result only sets the
         * marker title and info window.
         */
        @Override
        protected List<Address> doInBackground(LatLng... latLngs) {
            if (getContext() == null || latLngs.length == 0) {
                return null;
            }
            LatLng latLng = latLngs[0];
            if (latLng == null) {
                return null;
            }
            Geocoder geocoder = new Geocoder(getContext());
            List<Address> result = null;
            try {
                // At most five addresses are asked for; an IOException leaves the result null, so
                // the title becomes the unknown text.
                result = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 5);
            } catch (IOException e) {
                Log.d("Geocoder", e.toString());
            }

            return result;
        } // async

        @Override
        protected void onPostExecute(List<Address> addresses) {
            if (getContext() == null) {
                return;
            }
            // If the marker was removed while the lookup ran, the result is dropped.
            if (mNewMarker != null) {
                String description;
                if (addresses == null || addresses.isEmpty()) {
                    description = getString(R.string.location_search_unknown);
                } else {
                    Address a = addresses.get(0);
                    description = Utils.AdressToString(a);

                }
                mNewMarker.setTitle(description);
                mNewMarker.showInfoWindow();

            }
        } // onPost
    } // class

    // endregion

    private void newMarker(String description, LatLng pos) {
        // Keeps only one selection marker on the map by removing the old one first.
        if (mNewMarker != null) {
            mNewMarker.remove();
        }
        MarkerOptions marker = new MarkerOptions();
        marker.position(pos).title(description).draggable(true);
        if (mMap != null) {
            mNewMarker = mMap.addMarker(marker);
            // A marker from the camera centre has no description yet, so its info window opens
            // only when the address lookup sets the title.
            if (description != null) {
                mNewMarker.showInfoWindow();
            }
            // The camera centres on the marker without changing the zoom.
            CameraUpdate update = CameraUpdateFactory.newLatLng(pos);
            mMap.moveCamera(update);
            // Only alliance events have an area, so only that mode draws the rectangle here.
            if (mMapPointMode == MapPointSelectMode.AllianceEvent) {
                drawRect();
            }
        }
    }

    private void drawRect() {
        // Needs a marker for the centre, a chosen size for the range and a context for the border
        // dimension.
        if (mNewMarker == null || mCurrentSize == null || getContext() == null) {
            return;
        }
        int strokeWidth = Math.round(getResources().getDimension(R.dimen.map_rect_border));
        int color = Color.RED;
        LatLng p1, p2, p3, p4;
        LatLng pos = mNewMarker.getPosition();
        AllianceEventSize size = mCurrentSize;
        // p1 is south west, p2 south east, p3 north west and p4 north east; they are added as p1,
        // p2, p4, p3 so the outline runs around the box without crossing. With centre (50.0, 8.0)
        // and ranges 0.05 and 0.08, p1 is (49.95, 7.92) and p4 is (50.05, 8.08).
        p1 = new LatLng(pos.latitude - size.getRangeLatitude(), pos.longitude - size.getRangeLongitude());
        p2 = new LatLng(pos.latitude - size.getRangeLatitude(), pos.longitude + size.getRangeLongitude());
        p3 = new LatLng(pos.latitude + size.getRangeLatitude(), pos.longitude - size.getRangeLongitude());
        p4 = new LatLng(pos.latitude + size.getRangeLatitude(), pos.longitude + size.getRangeLongitude());
        PolygonOptions options = new PolygonOptions().add(p1).add(p2).add(p4).add(p3);
        options.strokeWidth(strokeWidth).strokeColor(color).fillColor(Color.TRANSPARENT);

        // The old outline is removed so only one rectangle shows.
        if (mRegion != null) {
            mRegion.remove();
        }
        mRegion = mMap.addPolygon(options);
    }

    // region Lifecyle ///////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        // Each lifecycle method below passes the call on to the MapView once it exists.
        super.onStart();
        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
        // A style chosen in MapSettingsActivity shows when the map is shown again.
        if (mMap != null) {
            setMapStyle();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the tutorial controller so it stops calling into this fragment.
        TutorialController.getShared().setMapPointDelegate(null);

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    // endregion

    // region Getter, Setter /////////////////////////////////////////////////////
    public GoogleMap getMap() {
        return mMap;
    }

    public MapGameManager getMapManager() {
        return mMapManager;
    }

    public MapPointSelectMode getMapPointMode() {
        return mMapPointMode;
    }

    /**
     * The listener that receives OK, Cancel, object clicks and camera moves.
     */
    public void setOnMapAction(OnMapActions action) {
        mOnMapAction = action;
    }

    /**
     * Delegates to the manager, which holds the game objects drawn on the map.
     */
    public void clearMap() {
        mMapManager.clear();
    }

    /**
     * Index 1 is the top in the left, top, right, bottom array; the value is applied now if the
     * map exists, otherwise in onMapReady.
     */
    public void setMapTopPadding(int padding) {
        mMapPadding[1] = padding;
        if (mMap != null) {
            mMap.setPadding(mMapPadding[0], mMapPadding[1], mMapPadding[2], mMapPadding[3]);
        }
    }

    /**
     * Index 3 is the bottom; switchToPointSelectMode sets it to the action panel height and
     * switchToNormal back to zero.
     */
    public void setMapBottomPadding(int padding) {
        mMapPadding[3] = padding;
        if (mMap != null) {
            mMap.setPadding(mMapPadding[0], mMapPadding[1], mMapPadding[2], mMapPadding[3]);
        }
    }

    // region Alliance events and missions


    public void addAllianceEventSize(AllianceEventSize size) {
        // The list is created on first use; a null size is not added, but visible buttons are
        // still rebuilt.
        if (mAllianceEventSizes == null) {
            mAllianceEventSizes = new ArrayList<>();
        }
        if (size != null) {
            mAllianceEventSizes.add(size);
            // Sorted by id ascending so the buttons appear in id order and the first button, which
            // is checked, has the lowest id.
            Collections.sort(mAllianceEventSizes, new Comparator<AllianceEventSize>() {
                @Override
                public int compare(AllianceEventSize o1, AllianceEventSize o2) {
                    return (int) (o1.getId() - o2.getId());
                }
            });
        }
        // While the buttons are hidden they are not rebuilt; the next alliance event selection
        // builds them from the list.
        if (mAllianceSizesBtnGroup.getVisibility() == View.VISIBLE) {
            createAllianceSizesBtnGroup();
        }
    }

    /**
     * Parses the JSON with AllianceEventSize.CreateByJson and adds the result like any other size.
     */
    public void addAllianceEventSize(Object json) {
        addAllianceEventSize(AllianceEventSize.CreateByJson(json));
    }

    /**
     * Rebuilds one radio button per size, tagged with its size, and checks the first, which fires
     * onCheckedChanged and makes that size current.
     */
    private void createAllianceSizesBtnGroup() {
        mAllianceSizesBtnGroup.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (AllianceEventSize size : mAllianceEventSizes) {
            RadioButton btn = (RadioButton) layoutInflater.inflate(R.layout.group_button, null);
            btn.setText(size.getName());
            btn.setTag(size);
            btn.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f);
            // Margins are in pixels, five on each side.
            param.setMargins(5, 5, 5, 5);
            mAllianceSizesBtnGroup.addView(btn);
            btn.setLayoutParams(param);
        }
        if (mAllianceSizesBtnGroup.getChildCount() > 0) {
            ((RadioButton) mAllianceSizesBtnGroup.getChildAt(0)).setChecked(true);
        }
    }

    /**
     * Empties the list and removes the buttons, so the next rebuild shows no sizes.
     */
    public void clearAllianceEventSizes() {
        if (mAllianceEventSizes != null) {
            mAllianceEventSizes.clear();
        }
        mAllianceSizesBtnGroup.removeAllViews();
    }

    // endregion


    // endregion

    private void closeInput() {
        // Any exception, such as no focused view, is caught and printed so hiding the keyboard
        // cannot crash the search.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isInUpdateMode() {
        return mUpdateMode;
    }

    /**
     * Returns the first active radius entry whose building type matches the object, or null if
     * none matches.
     */
    private BuildingRadiusViewModelItem findBuildingForRadius(List<BuildingRadiusViewModelItem> items, GameObject obj) {
        for (BuildingRadiusViewModelItem item : items) {
            if (item.getBuildingType() == obj.getBuildingType()) return item;
        }
        return null;
    }

    void removeRadiuses() {
        // Removes each circle listed by the manager from the map.
        for (Circle circle : getMapManager().getCircles()) {
            circle.remove();
        }
    }


    /**
     * Clears the old circles, then draws one circle for each building in the visible area whose
     * type has an active radius entry. Ranges are in kilometres and the map takes metres, so a
     * range of 2.5 becomes a 2500 m circle. Each circle is also stored in the manager so the next
     * call can clear it. Runs on camera idle in selection mode and when an entry is toggled.
     */
    public void drawRadiuses() {
        getMapManager().clearCircles();

        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        List<GameObject> buildings = mMapManager.getAllBuildingsInViewPort(bounds);
        List<BuildingRadiusViewModelItem> models = radiusModel.getAllActiveRadiuses();
        for (GameObject obj : buildings) {
            BuildingRadiusViewModelItem model = findBuildingForRadius(models, obj);
            if (model == null) {
                continue;
            }
            CircleOptions options = new CircleOptions();
            options.center(obj.getCoordinates());
            options.radius((model.getRange() * 1000));
            options.strokeColor(Color.BLACK);
            options.strokeWidth(1f);
            // Orange fill with alpha 75 of 255, so the map shows through the circles.
            options.fillColor(Color.argb(75, 235, 174, 13));
            Circle circle = mMap.addCircle(options);
            mMapManager.addCircle(circle);
        }
    }


    /**
     * Toggles the radius list between visible and invisible; a list that is GONE is left as it is.
     */
    public void showBuildingRadius() {
        int visibility = mListView.getVisibility();
        if (visibility == View.VISIBLE) {
            mListView.setVisibility(View.INVISIBLE);
        } else if (visibility == View.INVISIBLE) {
            mListView.setVisibility(View.VISIBLE);
            if (Utils.isDarkModeOn()){
                int darkcolor = Color.DKGRAY;
                mListView.setBackgroundColor(darkcolor);
            } else {
                mListView.setBackgroundColor(Color.WHITE);
            }
        }
    }


    //////// OnClickListeners ///////////////////////////////////////////////////////////////////////
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The first tap on a marker only selects it, a second tap on the same marker opens its
        // dialog. Returning false keeps the default behaviour of centring the marker and opening
        // its info window.
        if (mSelectedMarkerId == null || mSelectedMarkerId.equals(marker.getId()) == false) {
            mSelectedMarkerId = marker.getId();
        } else {
            openGameObjectDialog(marker);
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        openGameObjectDialog(marker);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mSelectedMarkerId = null;
    }

    /**
     * Only markers tagged with a GameObject open a dialog; the selection marker has no tag and is
     * ignored.
     */
    private void openGameObjectDialog(Marker marker) {
        Object o = marker.getTag();
        if (o == null || (o instanceof GameObject) == false) {
            return;
        }
        GameObject building = (GameObject) o;
        if (mOnMapAction != null) {
            mOnMapAction.onGameObjectClick(building);
        }
    }


    @Override
    public void onCameraIdle() {
        if (mMap == null) return;

        // Without visible bounds nothing is reported.
        LatLngBounds region = mMap.getProjection().getVisibleRegion().latLngBounds;
        if (region == null) return;

        LatLng pos1 = region.northeast;
        LatLng pos2 = region.southwest;
        if (mOnMapAction != null) {
            // The host receives the north east corner first and the south west corner second.
            mOnMapAction.onMapMoveEnde(pos1, pos2);
        }
        // Radius circles are drawn only while a place is being selected.
        if (mMapPointMode != null) {
            drawRadiuses();
        }
    }

    @Override
    public void startTutorial() {
        // Cancel is disabled during the tutorial so the user cannot leave the place selection.
        View cancelButton = null;
        if (mActionPanel != null) {
            cancelButton = mActionPanel.findViewById(R.id.map_place_cancel);
        }

        if (cancelButton != null) {
            cancelButton.setEnabled(false);
        }
    }

    @Override
    public void endTutorial() {
        // Enables Cancel again once the tutorial is over.
        View cancelButton = null;
        if (mActionPanel != null) {
            cancelButton = mActionPanel.findViewById(R.id.map_place_cancel);
        }

        if (cancelButton != null) {
            cancelButton.setEnabled(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        drawRadiuses();
    }

    /**
     * Callbacks from the map to its host for selection results, cancel, game object clicks and the
     * visible bounds after the camera stops.
     */
    public interface OnMapActions {
        void onSelectPosition(LatLng pos, MapPointSelectMode mapPointSelectMode, AllianceEventSize size);

        void onSelectPositionInUpdateMode(LatLng pos, MapPointSelectMode mapPointSelectMode, AllianceEventSize size, String targetObject);

        void onCancel();

        void onGameObjectClick(GameObject go);

        void onMapMoveEnde(LatLng pos1, LatLng pos2);
    }

    public enum MapPointSelectMode {
        Building, POI, AllianceMission, AllianceEvent;

        /**
         * Maps a target name to its selection mode; both building targets give Building and an
         * unknown name gives null. The target must not be null, because a switch on a null string
         * throws a NullPointerException.
         */
        public static MapPointSelectMode createFromTargetObject(String target) {
            MapPointSelectMode mode = null;
            switch (target) {
                case "purchase_building":
                case "move_building":
                    mode = MapPointSelectMode.Building;
                    break;
                case "new_poi":
                    mode = MapPointSelectMode.POI;
                    break;
                case "new_alliance_event":
                    mode = MapPointSelectMode.AllianceEvent;
                    break;
                case "new_alliance_mission":
                    mode = MapPointSelectMode.AllianceMission;
                    break;
            }

            return mode;
        }
    }

}
