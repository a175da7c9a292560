// Stand-in for the Google Maps SDK (not served; needs Play services): a polygon kept in its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final List<Polygon> polygons;
    private final PolygonOptions options;

    public Polygon(List<Polygon> polygons, PolygonOptions options) {
        this.polygons = polygons;
        this.options = options;
    }

    public void remove() {
        polygons.remove(this);
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }
}
