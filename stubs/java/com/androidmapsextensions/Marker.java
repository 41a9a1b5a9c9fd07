/*
 * Stand-in for android-maps-extensions (its published jar needs the real Play Services maps, which no registry usable from this build serves): a marker on the map, or a cluster marker that stands for a group of them.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** A marker at a position, carrying the app's data; a cluster marker carries the markers it groups. */
public class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final Object data;
    /** The grouped markers of a cluster marker; null for a plain marker. */
    private final List<Marker> markers;
    /** The point of the image, in fractions of its width and height, that sits on the position. */
    final float anchorU;
    final float anchorV;
    BitmapDescriptor icon;

    Marker(GoogleMap map, LatLng position, BitmapDescriptor icon, float anchorU, float anchorV, Object data, List<Marker> markers) {
        this.map = map;
        this.position = position;
        this.icon = icon;
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        this.data = data;
        this.markers = markers;
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getData() {
        return data;
    }

    public boolean isCluster() {
        return markers != null;
    }

    /** The markers a cluster marker groups; null for a plain marker. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.redraw();
    }

    /** Nothing hides a marker here; one folded into a cluster stays visible, shown by its cluster. */
    public boolean isVisible() {
        return true;
    }
}
