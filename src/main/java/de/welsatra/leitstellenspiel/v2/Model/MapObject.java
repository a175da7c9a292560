/*
 * Base for objects drawn as Google Maps markers. It keeps coordinates, title, subtitle and icon in
 * fields and copies each change onto the marker while one exists. addToMap builds the marker from
 * CreateMarker and tags it with this object. After removeMarker takes the marker off, icon changes
 * through setIcon(BitmapDescriptor) are ignored until the next addToMap. Setters that touch the
 * marker reopen an info window that was showing.
 */
package de.welsatra.leitstellenspiel.v2.Model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.welsatra.leitstellenspiel.v2.Utils;

public abstract class MapObject {

    private boolean wasRemovedFromMap = false;

    private LatLng mCoordinates;
    private String mTitle;
    private String mSubtitle;
    private Marker mMarker;
    private BitmapDescriptor mIcon;

    protected MarkerOptions CreateMarker(){
        MarkerOptions m = new MarkerOptions();
        m.position(getCoordinates());
        m.title(getTitle());
        m.snippet(getSubtitle());

        // Mission markers get a z-index of 0.8, above the default of 0, so they are drawn on top
        // of the other markers.
        if(this instanceof GameObject &&
                ((GameObject)this).getType() == GameObject.GameObjectType.Mission){
            m.zIndex(0.8f);
        }

        // If the icon is not set, we are going to set it manually,
        // or the marker will be invisible
        if(m.getIcon() == null){
            if(mIcon != null){
                m.icon(mIcon);
            } else {
                m.visible(false);
            }
        }
        return m;
    }

    public void Update(MapObject p){
        // Goes through the setters so that an existing marker follows the new values. The icon
        // call here uses the BitmapDescriptor overload, which does nothing once the marker has
        // been removed.
        setCoordinates(p.getCoordinates());
        setIcon(p.getIcon());
        setTitle(p.getTitle());
        setSubtitle(p.getSubtitle());
        if(hasMarker() && mMarker.isInfoWindowShown())
            mMarker.showInfoWindow();
    }

    synchronized public void addToMap(GoogleMap googleMap){
        mMarker = googleMap.addMarker(CreateMarker());
        mMarker.setTag(this);
        wasRemovedFromMap = false;
    }

    public void removeMarker(){
        if(mMarker != null) {
            Marker m = mMarker;
            // The field is cleared before remove, so hasMarker already reports no marker during
            // and after the removal.
            mMarker = null;
            m.remove();
            wasRemovedFromMap = true;
        }
    }

    public LatLng getCoordinates() {
        return mCoordinates;
    }

    public void setCoordinates(LatLng coordinates) {
        mCoordinates = coordinates;
        if (hasMarker()) {
            boolean open = mMarker.isInfoWindowShown();
            mMarker.setPosition(coordinates);
            if (open)
                mMarker.showInfoWindow();
        }
    }

    public boolean hasMarker(){
        return mMarker != null;
    }

    public void setIcon(Bitmap icon) {
        // The converted icon is stored even when there is no marker, so the next CreateMarker uses
        // it.
        mIcon = Utils.createMarkerIcon(icon);
        if(!hasMarker())
            return;
        setIcon(mIcon);
    }

    synchronized public void setIcon(BitmapDescriptor icon) {
        // After removeMarker, late callers such as a pending timer tick cannot change the stored
        // icon; addToMap clears the flag again.
        if(wasRemovedFromMap)
            return;
        mIcon = icon;
        if(!hasMarker())
            return;
        boolean open = mMarker.isInfoWindowShown();
        // Google Maps shows its default pin for a null icon, so a null icon hides the marker
        // instead.
        if(icon != null){
            mMarker.setIcon(icon);
            mMarker.setVisible(true);
        } else {
            mMarker.setVisible(false);
        }
        if (open)
            mMarker.showInfoWindow();
    }

    public BitmapDescriptor getIcon(){
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        if (mTitle != null && mTitle.equals(title))
            return;
        mTitle = title;
        if (hasMarker())
            mMarker.setTitle(title);
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        if (mSubtitle != null && mSubtitle.equals(subtitle))
            return;
        mSubtitle = subtitle;
        if (hasMarker())
            mMarker.setSnippet(subtitle);
    }
}
