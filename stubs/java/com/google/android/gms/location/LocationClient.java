/*
 * Stand-in for Google Play Services' LocationClient, the old fused-location API (Play Services is
 * not served by any registry usable from this build). It hands on to the device's
 * android.location.LocationManager: high and balanced requests listen to the gps and network
 * providers, no-power requests to the passive provider; fixes arrive on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Connects to the device's location service and passes its fixes on to LocationListeners. */
public class LocationClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The device's location service; null until connected. */
    private LocationManager locationManager;
    /** Each subscribed listener with the framework listener that feeds it. */
    private final Map<LocationListener, android.location.LocationListener> subscriptions =
            new HashMap<LocationListener, android.location.LocationListener>();

    public LocationClient(Context context,
            GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** Connects on the main looper, then calls onConnected, or onConnectionFailed without a location service. */
    public void connect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LocationManager manager =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (manager == null) {
                    connectionFailedListener.onConnectionFailed(new ConnectionResult());
                } else {
                    locationManager = manager;
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return locationManager != null;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        checkConnected();
        removeLocationUpdates(listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        boolean noPower = request.priority == LocationRequest.PRIORITY_NO_POWER;
        android.location.LocationRequest deviceRequest =
                new android.location.LocationRequest.Builder(request.interval)
                        .setMinUpdateIntervalMillis(request.fastestInterval)
                        .setQuality(noPower ? android.location.LocationRequest.QUALITY_LOW_POWER
                                : request.priority)
                        .build();
        List<String> providers = noPower ? Arrays.asList(LocationManager.PASSIVE_PROVIDER)
                : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
        for (String provider : providers) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, deviceRequest,
                        context.getMainExecutor(), forward);
            }
        }
        subscriptions.put(listener, forward);
    }

    /** Safe on a client that is not connected: nothing is subscribed there. */
    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = subscriptions.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    /** The newest fix that any provider of the device last knew, or null. */
    public Location getLastLocation() {
        checkConnected();
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private void checkConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
    }
}
