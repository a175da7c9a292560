// Stand-in for the Google Maps SDK (not served; needs Play services): the stand-in draws no map
// controls, so switching them has nothing to do.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
