/*
 * Stand-in for Google Maps (Play Services is not served by any registry usable from this build; the map renderer is not rebuilt): a change of the camera, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

/** Gives the camera position a map moves to. */
public final class CameraUpdate {

    final Function<GoogleMap, CameraPosition> move;

    CameraUpdate(Function<GoogleMap, CameraPosition> move) {
        this.move = move;
    }
}
