/*
 * Stand-in for Google Maps (Play Services is not served by any registry usable from this build; the map renderer is not rebuilt): turns points on the earth into points on the map view and back, by the Web
 * Mercator projection at the camera's target and zoom, over the view's size and padding.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Converts between latitude/longitude and view pixels for one camera position. */
public final class Projection {

    /** Width of the whole world at zoom 0, in dp. */
    static final int WORLD_SIZE_DP = 256;

    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    /** The camera's target is shown at the centre of the view less its padding (left, top, right, bottom). */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.width = width;
        this.height = height;
        worldSize = WORLD_SIZE_DP * density * Math.pow(2, camera.zoom);
        targetX = x(camera.target.longitude) * worldSize;
        targetY = y(camera.target.latitude) * worldSize;
        centerX = (width + padding[0] - padding[2]) / 2.0;
        centerY = (height + padding[1] - padding[3]) / 2.0;
    }

    /** A longitude's place across the world, from 0 (180 W) to 1 (180 E). */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** A latitude's place down the world, from 0 (the top) to 1 (the bottom). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * worldSize - targetX + centerX),
                (int) Math.round(y(location.latitude) * worldSize - targetY + centerY));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - centerX + targetX) / worldSize;
        double y = (point.y - centerY + targetY) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
