/*
 * Stand-in for Google Play Services' location LocationListener (Play Services is not served by any
 * registry usable from this build): receives the fixes a LocationClient asks for.
 */
package com.google.android.gms.location;

import android.location.Location;

/** Receives location fixes from a LocationClient. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
