/*
 * Stand-in for Google Maps (Play Services is not served by any registry usable from this build; the map renderer is not rebuilt): a point on the earth.
 */
package com.google.android.gms.maps.model;

/** A latitude in [-90, 90] and a longitude in [-180, 180), both in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180 ? longitude
                : ((longitude - 180) % 360 + 360) % 360 - 180;
    }
}
