// Stand-in for the Google Maps SDK (not served; needs Play services): keeps markers, shapes, camera,
// style and the app's listeners in plain fields; clickMarker/clickInfoWindow/dragMarker let
// a driver use the map as a user would.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    // The world is 256 dp wide at zoom 0.
    private static final double TILE_DP = 256;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private int nextMarkerId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private final int[] padding = new int[4];
    private MapStyleOptions mapStyle;
    // 1 is the normal map type
    private int mapType = 1;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerDragListener onMarkerDragListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polygons.clear();
    }

    /**
     * getMarkers, getCircles and getPolygons are not part of the real GoogleMap; they return the
     * live lists that remove() takes shapes out of.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    /**
     * Always reports success and keeps the options without reading the JSON, whereas the real map
     * returns false when the style cannot be parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The camera jumps at once; camera idle follows on the main looper, as after a real move.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            LatLng center = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            cameraPosition = new CameraPosition(center, zoomToFit(b, update.padding));
        } else {
            cameraPosition = new CameraPosition(update.target,
                    update.zoom != null ? update.zoom : cameraPosition.zoom);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /**
     * Jumps at once like moveCamera, whereas the real map animates over time before the camera
     * goes idle.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The visible box is a flat approximation, unlike the real Mercator projection: degrees per dp
     * halve with each zoom level, and the latitude span is shrunk by the cosine of the centre
     * latitude.
     */
    public Projection getProjection() {
        LatLng target = cameraPosition.target;
        double lngPerDp = 360 / (TILE_DP * Math.pow(2, cameraPosition.zoom));
        double latPerDp = lngPerDp * Math.cos(Math.toRadians(target.latitude));
        double halfWidth = view.getWidth() / density() / 2 * lngPerDp;
        double halfHeight = view.getHeight() / density() / 2 * latPerDp;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - halfHeight, target.longitude - halfWidth),
                new LatLng(target.latitude + halfHeight, target.longitude + halfWidth))));
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private float zoomToFit(LatLngBounds b, int boundsPadding) {
        double width = (view.getWidth() - 2 * boundsPadding) / density();
        double height = (view.getHeight() - 2 * boundsPadding) / density();
        double cos = Math.cos(Math.toRadians((b.southwest.latitude + b.northeast.latitude) / 2));
        double zoomX = log2(width * 360 / (TILE_DP * (b.northeast.longitude - b.southwest.longitude)));
        double zoomY = log2(height * 360 * cos / (TILE_DP * (b.northeast.latitude - b.southwest.latitude)));
        double zoom = Math.min(Math.min(zoomX, zoomY), MAX_ZOOM);
        // NaN or below the minimum (a map without size) gives the minimum
        return zoom >= MIN_ZOOM ? (float) zoom : MIN_ZOOM;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    /**
     * A tap on a marker. Unless the listener consumes it, the camera centres on the marker and its
     * info window opens.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * A long press and drag of a draggable marker to the given position.
     */
    public void dragMarker(Marker marker, LatLng position) {
        if (!marker.isDraggable()) return;
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(position);
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDrag(marker);
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragEnd(marker);
    }
}
