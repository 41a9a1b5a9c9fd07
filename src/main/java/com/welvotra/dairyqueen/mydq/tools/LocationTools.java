/*
 * Finds the device's last known location and decides whether a mobile-payment store lies near it
 * before a wallet flow continues. The location lookup tries providers in turn and can optionally
 * start live updates; the store check reads the store list around that location and feeds a
 * callback, showing an alert first when no participating store is found.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.dradelio.libdroid.core.AppContextHolder;

import java.util.List;

public class LocationTools {

    private static final String TAG = LocationTools.class.getSimpleName();

    public static final double METERS_PER_MILE = 1609.34f;

    public static final double CHECK_PARTICIPATING_STORES_RADIUS_MILES = 30.0;

    /**
     * 1609.34f widened to double and multiplied by 30 miles rounds to 48280 m.
     */
    public static final int CHECK_PARTICIPATING_STORES_RADIUS_METERS = (int) Math.round(METERS_PER_MILE * CHECK_PARTICIPATING_STORES_RADIUS_MILES);

    public static Location getLastKnownLocation(Context context) {

        return getLastKnownLocation(context, null);
    }

    /**
     * Returns the first non-null fix from GPS, then network, then passive. If all are null and a
     * listener is given, the method still returns null but starts updates with zero minimum time
     * and distance on each enabled provider; the listener then receives fixes until the caller
     * removes it from the LocationManager.
     */
    public static Location getLastKnownLocation(Context context, LocationListener listener) {

        Location location = null;
        if (context != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {

                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }

                if (location == null && listener != null) {
                    // Each provider sits in its own try so an IllegalArgumentException from one
                    // does not skip the others.
                    try {
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "requestLocationUpdates error NETWORK_PROVIDER", e);
                    }

                    try {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "requestLocationUpdates error GPS_PROVIDER", e);
                    }
                    try {
                        if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "requestLocationUpdates error PASSIVE_PROVIDER", e);
                    }
                }
            }
        }

        return location;
    }

    /**
     * Tri-state result: null when there is no location or the store list is null, true as soon as
     * one store lists MobilePayment, false otherwise, including for an empty list.
     */
    private static Boolean hasParticipatingStoresNearInMeters(int maxRadius) {

        Boolean result = null;

        Context context = AppContextHolder.getAppContext();
        Location location = LocationTools.getLastKnownLocation(context);

        if (location != null) {

            List<Store> stores = DatastoreFacade.getStoreList(location.getLatitude(), location.getLongitude(), maxRadius);
            if (stores != null) {
                result = false;
                for (Store store : stores) {
                    if (store != null) {
                        if ((store.getFeatures() != null) && store.getFeatures().contains(StoreFeature.MobilePayment)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * A card on file skips the store check and reports true at once.
     */
    public static void checkParticipatingLocations(Activity activity, Callback<Boolean> callback) {
        if (!WalletMonitor.hasCreditCard()) {
            Boolean hasStoresNear = hasParticipatingStoresNearInMeters(CHECK_PARTICIPATING_STORES_RADIUS_METERS);
            // An unknown answer (null) is treated like a positive one, so the flow is stopped only
            // when the lookup actually finds no participating store.
            if ((hasStoresNear == null) || hasStoresNear) {
                callback.onResult(true);
            } else {
                // The false result is delivered only from the Runnable handed to
                // Dialogs.showMessage, not directly from this method.
                Dialogs.showMessage(activity,
                        activity.getString(R.string.wallet_noParticipatingStoresNearAlert),
                        new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(false);
                            }
                        });
            }
        } else {
            callback.onResult(true);
        }
    }
}
