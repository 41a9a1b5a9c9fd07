/*
 * Stand-in for android-maps-extensions (its published jar needs the real Play Services maps, which no registry usable from this build serves): wraps a Play Services map in the extended map.
 */
package com.androidmapsextensions.impl;

import android.content.Context;

import com.androidmapsextensions.GoogleMap;

/** Makes the extended map over a Play Services map. */
public final class ExtendedMapFactory {

    private ExtendedMapFactory() {
    }

    public static GoogleMap create(com.google.android.gms.maps.GoogleMap map, Context context) {
        return new GoogleMap(map, context);
    }
}
