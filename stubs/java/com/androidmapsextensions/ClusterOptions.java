/*
 * Stand-in for android-maps-extensions (its published jar needs the real Play Services maps, which no registry usable from this build serves): how a cluster marker looks.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/** The image and anchor of a cluster marker. */
public class ClusterOptions {

    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1f;

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public ClusterOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
