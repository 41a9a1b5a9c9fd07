/*
 * Drives a map screen of store markers and hands map and marker events to a Delegate, switching
 * behaviour on a full-screen flag. The constructor takes the GoogleMap from the bound MapView,
 * turns on the my-location layer through MapExtensionsHelper and centres on the last known device
 * location. MapExtensionsHelper owns the markers and calls back here for clicks and camera moves,
 * while the host drives padding, full-screen state and camera offsets. Most methods do nothing
 * when the map could not be obtained.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.MapViewController;
import com.welvotra.dairyqueen.mydq.datastore.entity.StoreProxy;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.tools.LocationTools;
import com.welvotra.dairyqueen.mydq.tools.MapExtensionsHelper;
import com.welvotra.dairyqueen.mydq.trait.HasMapViewController;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

import java.util.List;

public class StoreLocatorMapPresenter extends Presenter implements MapExtensionsHelper.Delegate, LocationListener {

    private static final String TAG = StoreLocatorMapPresenter.class.getSimpleName();

    private static final int POPUP_POSITION_REFRESH_INTERVAL = 25;
    private static final float DEFAULT_ZOOM = 14;
    private static final int LOCATE_DURATION = 800;

    public interface Delegate {

        void onMarkerClicked(Store store);

        void onCameraPositionChanged(LatLng cameraPosition, int screenDistance);
        void onMapClicked();
        void onShowDetails(Store proxy);
        void onStoreSelected(Store proxy);
    }

    /**
     * May be null; every callback checks it before forwarding.
     */
    private final Delegate delegate;
    /**
     * Chosen at construction; decides whether a store tap selects the store or opens its details.
     */
    private final boolean isStoreOnlySelectMode;
    /**
     * Fixed at 0 in the constructor, so it adds nothing to the horizontal screen position.
     */
    private final int leftPadding;

    private final Handler handler = new Handler();
    private final MapExtensionsHelper mapExtensionsHelper;

    @UiField
    private MapViewController mapViewController;

    @UiField
    private MapView mapView;

    private GoogleMap map;
    /**
     * Remembers the marker last passed to the delegate so repeated taps on it are ignored until
     * hideInfoWindow clears it.
     */
    private Marker lastClickedMarker;

    /**
     * Starts false, so zoom and my-location buttons begin disabled and marker and store taps are
     * ignored until setFullScreenMode(true).
     */
    private boolean fullScreenMode = false;
    /**
     * Last bottom padding applied to the map; getNewPosition uses it to find the centre of the
     * area above that padding.
     */
    private int bottomPadding = 0;
    private FrameLayout.LayoutParams layoutParams;

    public StoreLocatorMapPresenter(Context context, Delegate delegate, boolean isStoreOnlySelect) {
        super(context, R.layout.presenter_store_locator_map);

        this.leftPadding = 0;
        this.delegate = delegate;
        this.isStoreOnlySelectMode = isStoreOnlySelect;

        // mapView is read here, after super has run; if it is still null, map stays null and the
        // guarded methods below become no-ops.
        if (context instanceof HasMapViewController) {
            mapViewController = ((HasMapViewController) context).getMapViewController();
            mapViewController.register(mapView);
        }

        try {
            // A Google Play services failure is only logged, so construction goes on and the map
            // may still be null afterwards.
            MapsInitializer.initialize(context);
        } catch (GooglePlayServicesNotAvailableException ex) {
            Log.d(TAG, "GooglePlayServices are not available", ex);
        }

        if (mapView != null) {
            map = mapView.getMap();
        }

        // Built even when map is null, since the refresh and geofence methods below call the
        // helper without checking map.
        mapExtensionsHelper = new MapExtensionsHelper(map, context, isStoreOnlySelect, this);

        if (map != null) {
            setMapUiEnabled(fullScreenMode);
            mapExtensionsHelper.setMyLocationEnabled(true);
            showLastKnownLocation();
        }
    }

    public void onHide() {
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
    }

    public void refreshCheckedInOut() {
        mapExtensionsHelper.refreshCheckedInOut();
    }

    public void refreshFavStore() {
        mapExtensionsHelper.refreshFavStore();
    }

    public void clear() {
        if (map != null)
            mapExtensionsHelper.clear();
    }

    /**
     * Returns null when there is no map, so callers must allow for a null result.
     */
    public MarkerOptions createMarkerOptions(StoreProxy proxy) {
        if (map != null)
            return mapExtensionsHelper.createMarkerOptions(proxy);
        return null;
    }

    public void addMarkers(List<MarkerOptions> options) {
        if (map != null && options != null)
            mapExtensionsHelper.addMarkers(options);
    }

    public void postRefresh() {
         mapExtensionsHelper.updateGeofence();
    }

    private void showLastKnownLocation() {
        if (map != null) {
            // Passes this presenter as the LocationListener, so a later fix can arrive through
            // onLocationChanged.
            Location location = LocationTools.getLastKnownLocation(getContext(), this);
            showLocation(location);
        }
    }

    private void showLocation(Location location) {
        if (map != null && location != null) {
            // Keeps the device position at the centre at zoom 14.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()),
                    DEFAULT_ZOOM
            );
            mapExtensionsHelper.moveCamera(cameraUpdate);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Unregisters first so only one fix recentres the camera, then uses the newest last-known
        // location rather than the location argument.
        locationManager.removeUpdates(this);
        showLastKnownLocation();
    }

    public void stopLocationUpdate() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onMarkerClicked(Marker marker) {
        // Acts only in full-screen mode and only for a marker other than the one last handled.
        if (lastClickedMarker != marker && fullScreenMode) {
            // The marker's data is cast to an Integer and used as the store key for the datastore
            // lookup.
            Store proxy = DatastoreFacade.get((Integer) marker.getData());

            // lastClickedMarker is updated only when the store is found, so a tap on a marker with
            // no stored entry can be retried.
            if (proxy != null) {
                clearHandler();
                lastClickedMarker = marker;
                if (delegate != null) {
                    delegate.onMarkerClicked(proxy);
                }
            }
        }
    }

    public void clearHandler() {
    }

    @Override
    public void onStoreClicked(Store proxy) {
        // Ignored outside full-screen mode; in select mode the store is returned as a choice,
        // otherwise its details are requested.
        if (delegate != null && fullScreenMode) {
            if (isStoreOnlySelectMode) {
                delegate.onStoreSelected(proxy);
            } else {
                delegate.onShowDetails(proxy);
            }
        }
    }

    public void hideInfoWindow() {
        clearHandler();
        lastClickedMarker = null;
    }

    @Override
    public void onZoomChanged(int newScreenDistanceMeters) {
    }

    @Override
    public void onCameraPositionChanged(LatLng cameraPosition, int screenDistance) {
        if (delegate != null) {
            delegate.onCameraPositionChanged(cameraPosition, screenDistance);
        }
    }

    @Override
    public void onMapClicked() {
        // Always forgets the last clicked marker, but forwards the click only when not in
        // full-screen mode.
        hideInfoWindow();
        if (!fullScreenMode && delegate != null) {
            delegate.onMapClicked();
        }
    }

    public void setFullScreenMode(boolean fullScreenModeEnabled) {
        // Map controls are reconfigured only when the mode actually changes.
        if (fullScreenMode != fullScreenModeEnabled) {
            fullScreenMode = fullScreenModeEnabled;
            setMapUiEnabled(fullScreenMode);
        }
    }

    private void setMapUiEnabled(boolean enabled) {
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(enabled);
            map.getUiSettings().setZoomControlsEnabled(enabled);
        }
    }

    public void setMapPadding(int left, int top, int right, int bottom) {
        if (map != null) {
            map.setPadding(left, top, right, bottom);
            // Stored only when the map exists, matching the padding actually applied.
            bottomPadding = bottom;
        }
    }

    /**
     * @param center Center
     * @param verticalOffset positive value = upper;
     * @return Center
     */
    private LatLng getNewPosition(LatLng center, int verticalOffset) {
        // Converts to screen pixels, shifts, and converts back; e.g. centre at screen (300, 500),
        // bottomPadding 200, offset 50 gives y = 500 - 100 + 50 = 450.
        final Projection projection = map.getProjection();
        final Point currentPosition = projection.toScreenLocation(center);

        final int x = currentPosition.x + leftPadding;
        final int y = currentPosition.y - bottomPadding / 2 + verticalOffset;

        final Point newPosition = new Point(x, y);

        return projection.fromScreenLocation(newPosition);
    }

    private LatLng getNewPosition(int verticalOffset) {
        // Uses the middle of the view above the bottom padding; e.g. a 600x1000 view with
        // bottomPadding 200 and offset 0 gives (300, 400). Integer division drops odd halves.
        final int x = (mapView.getWidth() + leftPadding) / 2;
        final int y = (mapView.getHeight() - bottomPadding) / 2 + verticalOffset;

        final Projection projection = map.getProjection();
        final Point newPosition = new Point(x, y);

        return projection.fromScreenLocation(newPosition);
    }

    /**
     * Move the camera to center of map plus the given offset
     * @param verticalOffset positive value = upper; negative value = lower
     */
    public void moveCamera(int verticalOffset) {
        if (map != null) {
            final LatLng newPosition = getNewPosition(verticalOffset);

            // Jumps without animation and keeps the current zoom.
            map.moveCamera(CameraUpdateFactory.newLatLng(newPosition));
        }
    }

    /**
     * @param center null for center of the screen
     * @param verticalOffset positive value = upper; negative value = lower
     * @param zoom null for current zoom level
     */
    public void animateCamera(LatLng center, int verticalOffset, int durationMs, Float zoom) {
        if (map != null) {
            final LatLng newPosition = center != null
                    ? getNewPosition(center, verticalOffset)
                    : getNewPosition(verticalOffset);

            if (zoom != null) {
                // Animates over durationMs with no completion callback.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(newPosition, zoom), durationMs, null);
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLng(newPosition), durationMs, null);
            }
        }
    }

    /**
     * @param verticalOffset positive value = upper; negative value = lower
     */
    public void animateCamera(int verticalOffset, int durationMs) {
        animateCamera(null, verticalOffset, durationMs, null);
    }

    public void locateOnMap(LatLng position) {
        if (map != null && position != null) {
            // Animates with the map's default duration and resets zoom to 14 regardless of the
            // current level.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM), null);
        }
    }

}
