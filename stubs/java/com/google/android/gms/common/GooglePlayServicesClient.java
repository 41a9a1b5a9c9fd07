/*
 * Stand-in for Google Play Services' GooglePlayServicesClient (Play Services is not served by any
 * registry usable from this build): the callbacks of a client's connection.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/** A client of Play Services; here only the outer type of its connection callbacks. */
public interface GooglePlayServicesClient {

    /** Told when the client is connected and when the connection is lost. */
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    /** Told when the client can't connect. */
    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
