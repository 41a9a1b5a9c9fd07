/*
 * Stand-in for android-maps-extensions (its published jar needs the real Play Services maps, which no registry usable from this build serves): what a new circle is made of.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/** The centre, radius and colours of a circle to add. */
public class CircleOptions {

    LatLng center;
    double radius;
    int fillColor;
    float strokeWidth = 10;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
