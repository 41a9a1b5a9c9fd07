/*
 * Stand-in for Google Play Services' LocationRequest (Play Services is not served by any registry
 * usable from this build): the rate and accuracy a LocationClient subscription asks for.
 */
package com.google.android.gms.location;

/** How often and how precisely a LocationListener wants fixes. */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    long interval = 60 * 60 * 1000;
    long fastestInterval = 10 * 60 * 1000;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
