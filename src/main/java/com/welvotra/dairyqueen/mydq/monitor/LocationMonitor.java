/*
 * Turns the device's position from a Google Play services location client into a store check-in
 * state for the user. Each fix reaches onLocationChanged. That method loads nearby stores from the
 * datastore around a center point. It then moves the Status between CHECKED_OUT,
 * READY_TO_CHECK_IN, CHECKED_IN and OUTSIDE_OF_CHECK_IN_AREA by comparing the fix's distance to
 * store coordinates against fixed or per-store radii. Check-ins and check-outs go through the
 * server facade asynchronously, and the resulting status is announced as an EventBus event.
 * changeUpdateMode picks how often fixes are requested and at what power priority. It bases this
 * on the connection, login, foreground or background mode and status, and runs again after
 * connecting, login changes, app state events and check-in results.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.CheckInResponse;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.List;

/**
 * Implements Monitor so a host can start and stop it, LocationListener to receive fixes, and
 * EventHandler to react to login, logout, manual check-in, store list and app state events.
 */
public class LocationMonitor implements Monitor, LocationListener, EventHandler {

    private static final String TAG = "LocationMonitor";
    /**
     * Used with STORE_IN_RADIUS_MILES to ask the datastore for stores within 1609 * 100 = 160900
     * meters of the center location.
     */
    private static final int METERS_IN_MILE = 1609;
    private static final int STORE_IN_RADIUS_MILES = 100;
    /**
     * When a fix lands more than 48270 m from centerLocation (48270 / 1609 = 30 miles), the store
     * list is fetched again around that fix.
     */
    private static final int UPDATE_STORE_DISTANCE_IN_METERS = 48270;


    /**
     * CHECKED_IN holds only after the server accepts a check-in. READY_TO_CHECK_IN means a store's
     * geofence was reached with auto check-in off. OUTSIDE_OF_CHECK_IN_AREA means no
     * mobile-payment store lies within 2000 m. CHECKED_OUT covers the rest.
     */
    public enum Status {
        CHECKED_IN,
        CHECKED_OUT,
        OUTSIDE_OF_CHECK_IN_AREA,
        READY_TO_CHECK_IN
    }

    /**
     * Intervals are milliseconds for LocationRequest: the interval is the wanted rate and the
     * fastest interval caps how often fixes are delivered. For example, NORMAL asks every 10 s but
     * accepts fixes as often as every 5 s. SLOW and STOP both ask every 5 minutes.
     */
    private static final int NORMAL_UPDATE_INTERVAL = 10000;
    private static final int NORMAL_FASTEST_UPDATE_INTERVAL = 5000;
    private static final int STOP_UPDATE_INTERVAL = 300000;
    private static final int STOP_FASTEST_UPDATE_INTERVAL = 20000;
    private static final int SLOW_UPDATE_INTERVAL = 300000;
    private static final int SLOW_FASTEST_UPDATE_INTERVAL = 20000;
    private static final int INSANE_UPDATE_INTERVAL = 5000;
    private static final int INSANE_FASTEST_UPDATE_INTERVAL = 2000;

    /**
     * Radii in meters. A user checked in through the default 400 m geofence is checked out only
     * beyond 500 m, so a fix between 400 and 500 m keeps the check-in. 2000 m separates
     * CHECKED_OUT from OUTSIDE_OF_CHECK_IN_AREA, and 2200 m is the check-out radius after a
     * check-in made through manualCheckIn2000m.
     */
    private static final int STORE_AUTO_CHECK_OUT_METERS = 500;
    private static final int STORE_MANUAL_CHECKIN_ALLOWED_DISTANCE = 2000;
    private static final int STORE_AUTO_CHECK_IN_METERS = 400;
    private static final int STORE_AUTO_CHECK_OUT_METERS_ENHANCED = 2200;

    /**
     * Stores around centerLocation. It is null until the first fetch and again whenever a fetch
     * returns null, which makes the next logged-in fix fetch again.
     */
    private List<Store> storeList;
    private LocationClient locationClient;
    private Location centerLocation = null;
    /**
     * Most recent non-null fix. It is stored even while logged out, so manual check-in and store
     * reloads have a position to use after login.
     */
    private Location lastLocation = null;
    /**
     * Fix at which the outside-area classification last ran. The classification reruns only once
     * the user has moved more than OUTSIDE_AREA_DELTA (100 m) from it.
     */
    private Location lastOutSideCheckLocation = null;
    private static final int OUTSIDE_AREA_DELTA = 100;
    private Store currentStore = null;
    private Status status = Status.CHECKED_OUT;
    /**
     * Time of the last accepted check-in. While CHECKED_IN, a fix arriving at least
     * CHECK_IN_TIMEOUT (300000 ms, five minutes) later sends the check-in again.
     */
    private long lastCheckInTime = 0L;
    private static final int CHECK_IN_TIMEOUT = 300000;
    private boolean loggedIn = false;
    /**
     * The request flag is set before startCheckin and copied into manualCheckedIn2000m when the
     * server accepts. It is cleared after every response, whether the check-in succeeded or
     * failed.
     */
    private boolean manualCheckIn2000mDemanded = false;
    private boolean manualCheckedIn2000m = false;

    /**
     * Null when no request is registered or the client is not connected. setUpdateMode compares
     * against it so the same request is not registered twice.
     */
    private UpdateMode updateMode = null;
    /**
     * Millis when the app entered background mode, or 0 while not in background.
     */
    private long toBackgroundTime = 0L;

    /**
     * Last application mode seen by changeApplicationMode. It starts null, so the first call with
     * a real mode records it.
     */
    private ActiveActivityMonitor.Mode mode;

    /**
     * Posted five minutes after entering the background. It drops to SLOW only if the app is still
     * in the background and updates are not already STOP.
     */
    private final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            if (toBackgroundTime != 0L && ActiveActivityMonitor
                    .getApplicationMode() == ActiveActivityMonitor.Mode.BACKGROUND &&
                    updateMode != UpdateMode.STOP) {
                setUpdateMode(UpdateMode.SLOW);
            }
        }
    };

    private static final int BACKGROUND_SLEEP_DELAY = 300000;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper; the
     * monitor must be built on a thread that has one.
     */
    private final Handler handler = new Handler();

    public LocationMonitor() {
        Log.d(TAG, "Service created");

        // All four requests are built before the client connects, so they exist when onConnected
        // selects the first mode.
        insaneLocationRequest = createLocationRequest(UpdateMode.INSANE);
        normalLocationRequest = createLocationRequest(UpdateMode.NORMAL);
        slowLocationRequest = createLocationRequest(UpdateMode.SLOW);
        stopLocationRequest = createLocationRequest(UpdateMode.STOP);

        // Clears any stored check-in and store id, so manualCheckIn2000m does not treat a store
        // from a previous run as the current check-in.
        UserSettings.setCheckIn(null);
        UserSettings.setCheckInStoreId(null);

        setupAndConnectLocationClient();

        // Register to listen login, logout and the home tile's manual check-in
        EventBus.registerEventHandler("event_login", this);
        EventBus.registerEventHandler("event_logout", this);
        EventBus.registerEventHandler("event_manual_checkin_demanded", this);
        EventBus.registerEventHandler("event_stores_updated", this);
        EventBus.registerEventHandler("event_app_state_changed", this);
    }

    /**
     * Ranges from INSANE (high accuracy, every 5 s) to STOP (no power, every 5 min). STOP still
     * registers a passive request rather than only removing updates.
     */
    private enum UpdateMode {
        INSANE,
        NORMAL,
        SLOW,
        STOP
    }


    private final LocationRequest insaneLocationRequest;
    private final LocationRequest normalLocationRequest;
    private final LocationRequest slowLocationRequest;
    private final LocationRequest stopLocationRequest;

    /**
     * Only logs; nothing is retried from here.
     */
    private final GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener
            = new GooglePlayServicesClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult cr) {
            Log.d(TAG, "Client connection failed");
        }
    };

    /**
     * Leaving the background cancels the pending sleep; entering it records the time and posts
     * sleepRunnable. The early return keeps repeated calls with the same mode from reposting it,
     * so the five-minute timer is not restarted. Example: entering the background at t makes the
     * runnable fire at t + 300000.
     */
    private void changeApplicationMode(ActiveActivityMonitor.Mode mode) {
        if (this.mode == mode) {
            return;
        }

        if (this.mode == ActiveActivityMonitor.Mode.BACKGROUND) {
            toBackgroundTime = 0L;
            handler.removeCallbacks(sleepRunnable);
        }

        this.mode = mode;

        if (mode == ActiveActivityMonitor.Mode.BACKGROUND) {
            toBackgroundTime = System.currentTimeMillis();
            handler.postDelayed(sleepRunnable, BACKGROUND_SLEEP_DELAY);
        }
    }

    /**
     * Without a fix yet, INSANE is chosen regardless of login so the first position arrives fast.
     * Otherwise, in the foreground a logged-in user gets INSANE while CHECKED_OUT or CHECKED_IN,
     * NORMAL in the two other states, and STOP when logged out.
     */
    private void changeUpdateMode() {
        if (locationClient == null || !locationClient.isConnected()) {
            updateMode = null;
            return;
        }

        // Login here comes from UserSettings, not from the loggedIn field that the login and
        // logout events set.
        boolean isLoggedIn = UserSettings.isLoggedIn() && UserSettings.getUser() != null;
        ActiveActivityMonitor.Mode mode = ActiveActivityMonitor.getApplicationMode();
        // Must run before the switch so toBackgroundTime matches the current mode when the
        // background branch reads it.
        changeApplicationMode(mode);

        Log.d(TAG, "changeUpdateMode isLoggedIn: " + isLoggedIn + " mode: "+mode);

        if (lastLocation == null) {
            setUpdateMode(UpdateMode.INSANE);
        } else {
            switch (mode) {
                case FOREGROUND:
                    if (isLoggedIn) {
                        if (status == Status.CHECKED_OUT || status == Status.CHECKED_IN) {
                            setUpdateMode(UpdateMode.INSANE);
                        } else {
                            setUpdateMode(UpdateMode.NORMAL);
                        }
                    } else {
                        setUpdateMode(UpdateMode.STOP);
                    }
                    break;
                case BACKGROUND:
                    // After more than five minutes in the background, SLOW wins over every status.
                    // Example: six minutes in the background while checked in gives SLOW, whereas
                    // at two minutes it gives NORMAL.
                    if ((toBackgroundTime != 0L && System.currentTimeMillis() - toBackgroundTime >
                            BACKGROUND_SLEEP_DELAY) && updateMode != UpdateMode.STOP) {
                        setUpdateMode(UpdateMode.SLOW);
                    } else if (isLoggedIn) {
                        if (status == Status.CHECKED_OUT || status == Status.CHECKED_IN) {
                            setUpdateMode(UpdateMode.NORMAL);
                        } else {
                            setUpdateMode(UpdateMode.SLOW);
                        }
                    } else {
                        setUpdateMode(UpdateMode.STOP);
                    }
                    break;
                case STOPPED:
                    setUpdateMode(UpdateMode.STOP);
                    break;
            }
        }
    }

    /**
     * Re-registers only when the mode really changes, always removing this listener first so only
     * one request stays active. Then the client's last known location is evaluated at once.
     */
    private void setUpdateMode(UpdateMode updateMode) {
        if (locationClient == null || !locationClient.isConnected() || updateMode == null) {
            this.updateMode = null;
            return;
        }

        if (this.updateMode != updateMode) {
            this.updateMode = updateMode;
            Log.d(TAG, "Update mode: " + updateMode);

            switch (this.updateMode) {
                case INSANE:
                    locationClient.removeLocationUpdates(this);
                    locationClient.requestLocationUpdates(insaneLocationRequest, this);
                    break;
                case NORMAL:
                    locationClient.removeLocationUpdates(this);
                    locationClient.requestLocationUpdates(normalLocationRequest, this);
                    break;
                case SLOW:
                    locationClient.removeLocationUpdates(this);
                    locationClient.requestLocationUpdates(slowLocationRequest, this);
                    break;
                case STOP:
                    locationClient.removeLocationUpdates(this);
                    locationClient.requestLocationUpdates(stopLocationRequest, this);
                    break;
            }

            // This can re-enter through onLocationChanged → checkOut → changeUpdateMode. Because
            // this.updateMode is already set, asking again for the same mode returns without
            // looping.
            updateLocation();
        }
    }

    /**
     * Maps each UpdateMode to its interval, fastest interval and priority from the constants
     * above.
     */
    private LocationRequest createLocationRequest(UpdateMode updateMode) {
        LocationRequest locationRequest = new LocationRequest();

        switch (updateMode) {
            case INSANE:
                locationRequest.setFastestInterval(INSANE_FASTEST_UPDATE_INTERVAL);
                locationRequest.setInterval(INSANE_UPDATE_INTERVAL);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case NORMAL:
                locationRequest.setFastestInterval(NORMAL_FASTEST_UPDATE_INTERVAL);
                locationRequest.setInterval(NORMAL_UPDATE_INTERVAL);
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
            case SLOW:
                locationRequest.setFastestInterval(SLOW_FASTEST_UPDATE_INTERVAL);
                locationRequest.setInterval(SLOW_UPDATE_INTERVAL);
                // PRIORITY_NO_POWER delivers only fixes that other apps cause, with no active
                // location work by this client.
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                break;
            case STOP:
                locationRequest.setFastestInterval(STOP_FASTEST_UPDATE_INTERVAL);
                locationRequest.setInterval(STOP_UPDATE_INTERVAL);
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                break;
        }
        return locationRequest;
    }

    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks
            = new GooglePlayServicesClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Log.d(TAG, "Client connected");
            // The first mode is chosen here because setUpdateMode refuses to register requests
            // before the client is connected.
            changeUpdateMode();
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Client disconnected");
            // A disconnect replaces the client with a new one and connects again.
            setupAndConnectLocationClient();
        }
    };

    /**
     * Unregisters this listener from a connected old client, then builds and connects a new one.
     * connect() returns at once, and the result arrives through connectionCallbacks.
     */
    private void setupAndConnectLocationClient() {
        try {
            //stop any existing service subscribed for updates and clear out the object
            if (locationClient != null && locationClient.isConnected()) {
                locationClient.removeLocationUpdates(this);
            }
            locationClient = null;

            //Re-create the location service client and try connecting again
            locationClient = new LocationClient(AppContextHolder.getAppContext(), connectionCallbacks,
                    onConnectionFailedListener);
            locationClient.connect();
        } catch (Exception e) {
        }
    }

    /**
     * The client's last location can be null. An IllegalStateException is turned into a null fix,
     * which onLocationChanged records nothing for and ignores.
     */
    private void updateLocation() {
        if (locationClient != null && locationClient.isConnected()) {
            try {
                onLocationChanged(locationClient.getLastLocation());
            } catch (IllegalStateException e) {
                onLocationChanged(null);
            }
        }
    }

    /**
     * Store lists come first. Without a list or center, or after moving 30 miles, the list is
     * fetched instead of evaluating status. Otherwise the current status decides which distance
     * check runs. Fixes are ignored while the loggedIn field is false.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
        }

        if (location == null || !isLoggedIn()) {
            return;
        }

        Log.d(TAG, "coordinates: " + location.getLongitude() + " : " + location.getLatitude());

        // Example: the first fix finds storeList null, so updateStoreList fetches and then calls
        // back in with the same fix. That fix is 0 m from the new center, so the status switch
        // runs.
        if (storeList == null || centerLocation == null) {
            Log.d(TAG, "updateStoreList");
            updateStoreList(location);
        } else if (centerLocation.distanceTo(location) > UPDATE_STORE_DISTANCE_IN_METERS) {
            updateStoreList(location);
        } else {
            Log.d(TAG, "current status: " + status);
            switch (status) {
                case CHECKED_OUT:
                    tryToCheckin(location);
                    break;
                case READY_TO_CHECK_IN:
                    // A store found without auto check-in is dropped once the user is more than
                    // 500 m from it.
                    if (!isInGeoSphere(currentStore, location, STORE_AUTO_CHECK_OUT_METERS)) {
                        checkOut();
                    }
                    break;
                case CHECKED_IN:
                    // After a check-in started through manualCheckIn2000m the check-out radius is
                    // 2200 m; after any other check-in it is 500 m.
                    int checkoutRadius = manualCheckedIn2000m ? STORE_AUTO_CHECK_OUT_METERS_ENHANCED :
                            STORE_AUTO_CHECK_OUT_METERS;
                    Log.d(TAG, "checkoutRadius: " + checkoutRadius);
                    if (!isInGeoSphere(currentStore, location, checkoutRadius)) {
                        checkOut();
                    } else if ((System.currentTimeMillis() - lastCheckInTime) >= CHECK_IN_TIMEOUT) {
                        // Checks in again at the same store, in the same radius mode, so the
                        // server's check-in and the local status stay alike.
                        manualCheckIn2000mDemanded = manualCheckedIn2000m;
                        startCheckin(currentStore, false);
                    } else {
                        broadcastCheckedIn();
                    }
                    break;
                case OUTSIDE_OF_CHECK_IN_AREA:
                    checkOutsideArea(location);
                    break;
            }
        }
    }

    /**
     * Throttled by 100 m of movement. A mobile-payment store within 2000 m yields CHECKED_OUT, and
     * the next fix then runs tryToCheckin. Otherwise the result is OUTSIDE_OF_CHECK_IN_AREA.
     * Example: 1500 m from a payment store gives CHECKED_OUT, and 2500 m from every one gives
     * OUTSIDE. The status is broadcast even when it did not change.
     */
    private void checkOutsideArea(Location location) {
        if (location == null) {
            return;
        }

        Location newOutSideLocation;
        if (lastOutSideCheckLocation == null) {
            newOutSideLocation = location;
        } else if (lastOutSideCheckLocation.distanceTo(location) > OUTSIDE_AREA_DELTA) {
            newOutSideLocation = location;
        } else {
            newOutSideLocation = null;
        }

        if (newOutSideLocation != null) {
            lastOutSideCheckLocation = newOutSideLocation;

            Store store = getStoreByLocation(lastOutSideCheckLocation,
                    STORE_MANUAL_CHECKIN_ALLOWED_DISTANCE);
            if (store != null) {
                if (status != Status.CHECKED_OUT) {
                    currentStore = null;
                    status = Status.CHECKED_OUT;
                    lastCheckInTime = 0L;
                    manualCheckedIn2000m = false;
                }
                broadcastStatus();
            } else {
                if (status != Status.OUTSIDE_OF_CHECK_IN_AREA) {
                    currentStore = null;
                    status = Status.OUTSIDE_OF_CHECK_IN_AREA;
                    lastCheckInTime = 0L;
                    manualCheckedIn2000m = false;
                }
                broadcastStatus();
            }
        }
    }

    /**
     * centerLocation is set before the fetch so the re-entrant onLocationChanged sees 0 m and does
     * not fetch again. That re-entry happens only when the datastore returns a list.
     */
    private void updateStoreList(Location location) {
        storeList = null;
        centerLocation = location;
        storeList = DatastoreFacade.getStoreList(centerLocation.getLatitude(),
                centerLocation.getLongitude(), METERS_IN_MILE * STORE_IN_RADIUS_MILES);

        if (storeList != null) {
            onLocationChanged(location);
        }
    }

    /**
     * Uses each store's own geofence. With auto check-in on, the check-in goes straight to the
     * server; otherwise the store is only offered as READY_TO_CHECK_IN.
     */
    private void tryToCheckin(Location location) {
        Store store = getStoreByLocation(location);
        if (store != null) {
            Log.d(TAG, "found a mobile payment enabled store within 100m:");

            if (AppSettings.getAutoCheckIn()) {
                startCheckin(store, false);
            } else {
                currentStore = store;
                status = Status.READY_TO_CHECK_IN;
                broadcastStatus();
            }
        } else {
            checkOutsideArea(location);
        }
    }

    /**
     * Asynchronous: status, currentStore and the 2000 m flag change only in the callback. A
     * failure leaves CHECKED_OUT, and either outcome reselects the update mode and broadcasts.
     * manualCheckIn only chooses the analytics source.
     */
    private void startCheckin(final Store store, final boolean manualCheckIn) {
        Log.d(TAG, "store to check in: " + store.getName());

        StoreFacade.checkIn(UserSettings.getToken(),
                store.getId().toString(), new DqOperationCallback<CheckInResponse>() {
                    @Override
                    protected void onResponse(CheckInResponse response) {
                        AnalyticsTypes.EventPropertyValue eventSource = manualCheckIn ?
                                AnalyticsTypes.EventPropertyValue.CHECKED_IN_METHOD_USING_HOME_PAGE_TILE :
                                AnalyticsTypes.EventPropertyValue.CHECKED_IN_METHOD_AUTO_DETECTED;
                        if (response != null && response.isOk()) {
                            Log.d(TAG, "checkin success: ");
                            lastCheckInTime = System.currentTimeMillis();
                            currentStore = store;
                            manualCheckedIn2000m = manualCheckIn2000mDemanded;
                            // The CHECKED_IN analytics event is sent only on entering CHECKED_IN
                            // and only while UserSettings holds a check-in, so five-minute
                            // renewals at the same store send none.
                            if (UserSettings.getCheckIn() != null && status != Status.CHECKED_IN) {
                                AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CHECKED_IN).addProperty(eventSource)
                                        .addProperty(AnalyticsTypes.EventProperty.CHECKED_IN_STORE_ID, store.getId())
                                        .addProperty(AnalyticsTypes.EventProperty.CHECKED_IN_COMPANY_CODE, store.getCompanyCode())
                                        .send();
                            }
                            status = Status.CHECKED_IN;
                        } else {
                            status = Status.CHECKED_OUT;
                            currentStore = null;
                            Log.d(TAG, "checkin failed ");
                        }
                        changeUpdateMode();
                        manualCheckIn2000mDemanded = false;
                        broadcastStatus();
                    }
                });
    }


    private void broadcastCheckedIn() {
        EventBus.fire("event_checked_in");
        Log.d(TAG, "checkin broadcasted");
    }

    private void broadcastReadyToCheckIn() {
        EventBus.fire("event_ready_to_check_in");
        Log.d(TAG, "ready to check in broadcasted");
    }

    private void broadcastCheckedOut() {
        EventBus.fire("event_checked_out");
        Log.d(TAG, "checkout broadcasted");
    }

    private void broadcastOutsideOfCheckInArea() {
        EventBus.fire("event_outside_of_checkin_area");
        Log.d(TAG, "outside of checkin area broadcasted");
    }

    /**
     * Returns false when the store or the fix is null. The bound is inclusive, so a fix exactly
     * 500 m away counts as inside a 500 m radius.
     */
    private boolean isInGeoSphere(Store store, Location location, int radiusInMeters) {
        boolean isInCircle = false;
        if (location != null && store != null) {
            Location storeLocation = new Location("");
            storeLocation.setLatitude(store.getLatitude());
            storeLocation.setLongitude(store.getLongitude());

            Log.d(TAG, "distance to store: " + location.distanceTo(storeLocation));

            if (location.distanceTo(storeLocation) <= radiusInMeters) {
                isInCircle = true;
            }
        }
        return isInCircle;
    }

    /**
     * Asks the server to check out only from CHECKED_IN and with a non-empty token, passing no
     * callback so the result is not awaited. The local state is always reset.
     */
    private void checkOut() {
        Log.d(TAG, "Check out");

        if (status == Status.CHECKED_IN) {
            if (!StringUtils.isEmpty(UserSettings.getToken())) {
                StoreFacade.checkOut(UserSettings.getToken(), null);
            }
            AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CHECKED_OUT).send();
        }

        currentStore = null;
        status = Status.CHECKED_OUT;
        lastCheckInTime = 0L;
        manualCheckedIn2000m = false;
        changeUpdateMode();
        broadcastStatus();
    }

    /**
     * Logout variant: the user id comes from the logout event. Analytics are tagged with that id
     * and skipped when it is empty, and no status event is broadcast.
     */
    private void checkOut(String userId) {
        Log.d(TAG, "Check out");

        if (status == Status.CHECKED_IN && !StringUtils.isEmpty(userId)) {
            if (!StringUtils.isEmpty(UserSettings.getToken())) {
                StoreFacade.checkOut(UserSettings.getToken(), null);
            }
            AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CHECKED_OUT, userId).send();
        }

        currentStore = null;
        status = Status.CHECKED_OUT;
        lastCheckInTime = 0L;
        changeUpdateMode();
    }

    /**
     * Maps each status to exactly one event, with READY_TO_CHECK_IN as the remaining case.
     */
    private void broadcastStatus() {
        if (status == Status.CHECKED_IN) {
            broadcastCheckedIn();
        } else if (status == Status.CHECKED_OUT) {
            broadcastCheckedOut();
        } else if (status == Status.OUTSIDE_OF_CHECK_IN_AREA) {
            broadcastOutsideOfCheckInArea();
        } else {
            broadcastReadyToCheckIn();
        }
    }

    /**
     * Returns the first mobile-payment store in list order within the radius, not the nearest. One
     * Location object is reused for every store.
     */
    private Store getStoreByLocation(Location location, int radiusMeters) {
        Store targetStore = null;
        if (storeList != null && location != null) {
            Location storeLocation = new Location("");
            for (Store store : storeList) {
                if (store.getFeatures() != null && store.getFeatures().contains(StoreFeature.MobilePayment)) {
                    storeLocation.setLatitude(store.getLatitude());
                    storeLocation.setLongitude(store.getLongitude());

                    if (location.distanceTo(storeLocation) <= radiusMeters) {
                        targetStore = store;
                        break;
                    }
                }
            }
        }
        return targetStore;
    }

    private Store getStoreByLocation(Location location) {
        Store targetStore = null;
        if (storeList != null && location != null) {
            Location storeLocation = new Location("");
            for (Store store : storeList) {
                if (store.getFeatures() != null && store.getFeatures().contains(StoreFeature.MobilePayment)) {
                    // Falls back to 400 m when the store has no geofence radius of its own.
                    int geofenceRadius = store.getGeofenceRadius() == null ?
                            STORE_AUTO_CHECK_IN_METERS : store.getGeofenceRadius();

                    storeLocation.setLatitude(store.getLatitude());
                    storeLocation.setLongitude(store.getLongitude());

                    if (location.distanceTo(storeLocation) <= geofenceRadius) {
                        targetStore = store;
                        break;
                    }
                }
            }
        }
        return targetStore;
    }

    /**
     * Triggered by the home tile event. A check-in started here leaves manualCheckIn2000mDemanded
     * false, so the 500 m check-out radius applies afterwards.
     */
    public void manualCheckIn() {
        if (getLastLocation() != null && isLoggedIn()) {
            Store store = getStoreByLocation(getLastLocation());

            if (store != null && store.getFeatures() != null) {
                if (store.getFeatures().contains(StoreFeature.MobilePayment)) {
                    startCheckin(store, true);
                }
            }
        }
    }

    /**
     * Same lookup as manualCheckIn, but the check-in is reported as auto-detected.
     */
    public void autoCheckInEnabled() {
        if (getLastLocation() != null && isLoggedIn()) {
            Store store = getStoreByLocation(getLastLocation());

            if (store != null && store.getFeatures() != null) {
                if (store.getFeatures().contains(StoreFeature.MobilePayment)) {
                    startCheckin(store, false);
                }
            }
        }
    }

    /**
     * The caller picks the store; no distance check is made here. Nothing happens when the stored
     * check-in store id already matches. Otherwise the current check-in is ended first, and on
     * success the 2200 m check-out radius applies.
     */
    public void manualCheckIn2000m(Store store) {
        if (isLoggedIn() && store != null && store.getFeatures() != null) {
            if (store.getFeatures().contains(StoreFeature.MobilePayment)) {
                String checkedInStoreId = UserSettings.getCheckInStoreId();
                String newStoreId = store.getId().toString();

                if (!StringUtils.equals(checkedInStoreId, newStoreId)) {
                    checkOut();
                    manualCheckIn2000mDemanded = true;
                    startCheckin(store, true);
                }
            }
        }
    }

    /**
     * The server check-out is asynchronous, but the local state changes at once; the callback only
     * broadcasts the result. Still inside the check-out radius, CHECKED_IN becomes
     * READY_TO_CHECK_IN, so the same store is not auto-checked-in again. Example: 1500 m from a
     * store checked into through manualCheckIn2000m passes the 2200 m test and gives READY. The
     * next fix then applies READY's 500 m rule and checks out locally without calling the server.
     */
    public void manualCheckOut() {

        int checkoutRadius = manualCheckedIn2000m ? STORE_AUTO_CHECK_OUT_METERS_ENHANCED :
                STORE_AUTO_CHECK_OUT_METERS;
        if (status == Status.CHECKED_IN) {
            StoreFacade.checkOut(UserSettings.getToken(), new DqOperationCallback<GatewayResponse>() {
                @Override
                protected void onResponse(GatewayResponse checkInResponse) {
                    if (checkInResponse != null && checkInResponse.isOk()) {
                        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CHECKED_OUT).send();
                        broadcastStatus();
                    }
                }
            });
        }
        lastCheckInTime = 0L;

        if (currentStore != null && getLastLocation() != null && isLoggedIn() &&
                isInGeoSphere(currentStore, getLastLocation(), checkoutRadius)) {
            if (status == Status.CHECKED_IN) {
                status = Status.READY_TO_CHECK_IN;
            }
        } else {
            currentStore = null;
            status = Status.CHECKED_OUT;
        }
        changeUpdateMode();
    }

    /**
     * Unlike manualCheckOut, local state changes only after the server confirms; a failed response
     * changes nothing.
     */
    public void manualStoreCheckOut() {
        if (status == Status.CHECKED_IN) {
            StoreFacade.checkOut(UserSettings.getToken(), new DqOperationCallback<GatewayResponse>() {
                @Override
                protected void onResponse(GatewayResponse checkInResponse) {
                    if (checkInResponse != null && checkInResponse.isOk()) {
                        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CHECKED_OUT).send();

                        lastCheckInTime = 0L;
                        currentStore = null;
                        status = Status.CHECKED_OUT;
                        changeUpdateMode();
                        broadcastStatus();
                    }
                }
            });
        }
    }

    @Override
    public void handle(Event event) {
        if (event.is("event_logout")) {
            setLoggedIn(false);
            // The event data is cast to the id of the user being logged out.
            checkOut((String) event.getData());
        } else if (event.is("event_login")) {
            setLoggedIn(true);
        } else if (event.is("event_manual_checkin_demanded")) {
            manualCheckIn();
        } else if (event.is("event_stores_updated")) {
            if (getLastLocation() != null && isLoggedIn()) {
                // Reloads the stores around the last fix, which also re-evaluates status through
                // onLocationChanged.
                updateStoreList(getLastLocation());
            }
        } else if (event.is("event_app_state_changed")) {
            changeUpdateMode();
        }
    }

    /**
     * Starts false and changes only through setLoggedIn, so no check-in logic runs until
     * event_login fires.
     */
    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        Log.d(TAG, "setLoggedIn: " + loggedIn);
        this.loggedIn = loggedIn;
        changeUpdateMode();
    }

    @Override
    public void start(Handler handler) {
        // Has no effect before the client connects; onConnected selects the mode then.
        changeUpdateMode();
    }

    @Override
    public void stop(Handler handler) {
        // Switches to the passive STOP request rather than disconnecting, so occasional fixes can
        // still arrive.
        setUpdateMode(UpdateMode.STOP);
    }

    public Status getStatus() {
        return status;
    }

    private Location getLastLocation() {
        return lastLocation;
    }
}
