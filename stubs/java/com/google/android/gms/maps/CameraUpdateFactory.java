/*
 * Stand-in for Google Maps (Play Services is not served by any registry usable from this build; the map renderer is not rebuilt): makes camera changes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes CameraUpdates. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on the point at the current zoom. */
    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> new CameraPosition(target, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(target, zoom));
    }

    /** Centres on the box at the largest zoom that shows it whole within the view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double width = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
            double height = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
            double worldSize = Projection.WORLD_SIZE_DP * map.density();
            double scale = Math.min((map.width() - 2 * padding) / (width * worldSize),
                    (map.height() - 2 * padding) / (height * worldSize));
            return new CameraPosition(bounds.getCenter(), (float) (Math.log(scale) / Math.log(2)));
        });
    }
}
