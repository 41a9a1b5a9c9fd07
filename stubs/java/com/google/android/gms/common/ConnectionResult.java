/*
 * Stand-in for Google Play Services' ConnectionResult (Play Services is not served by any registry
 * usable from this build): what a client hands to OnConnectionFailedListener when it can't connect.
 */
package com.google.android.gms.common;

/** Tells a client's listener that the connection failed. */
public class ConnectionResult {
}
