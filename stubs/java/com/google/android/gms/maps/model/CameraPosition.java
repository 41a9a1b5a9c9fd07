/*
 * Stand-in for Google Maps (Play Services is not served by any registry usable from this build; the map renderer is not rebuilt): where the map's camera looks.
 */
package com.google.android.gms.maps.model;

/** The point at the map view's centre and the zoom level (the world is 256 dp * 2^zoom wide). */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
