/*
 * Wraps a Google Maps instance in the maps-extensions map, turns on marker clustering and geofence
 * circles, and draws store pins whose icon shows mobile-payment support, the favorite store and
 * the current check-in. Callers build pins with createMarkerOptions and add them with addMarkers.
 * Each pin carries its store id as marker data, which refreshCheckedInOut later reads to swap
 * icons after the check-in changes. Camera changes go to the geofence manager and, with the
 * visible span in meters, to the Delegate. A tap on a single pin centers it and reaches the
 * Delegate, while a tap on a cluster zooms to fit it. Built with a null map, every public method
 * does nothing and createMarkerOptions returns null.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.content.Context;
import android.location.Location;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.impl.ExtendedMapFactory;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.datastore.entity.StoreProxy;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.tools.DpVisitor;

import java.util.List;

/**
 * A helper class for GoogleMaps-Extensions.
 * <p/>
 * Has UX behavior built in: clustering, store pin icons and camera handling.
 */
public class MapExtensionsHelperUX {

    /**
     * Receives the map events. The int passed to onCameraPositionChanged and onZoomChanged is the
     * distance in meters from the visible center to the middle of the left edge, which is half the
     * visible width, truncated toward zero.
     */
    public interface Delegate {

        void onCameraPositionChanged(LatLng target, int metersAcross);

        void onMarkerClicked(Marker marker);

        void onStoreClicked(Store store);

        void onZoomChanged(int metersAcross);
    }

    private static final String TAG = MapExtensionsHelperUX.class.getSimpleName();

    private static final double[] CLUSTER_SIZES = {180, 160, 144, 120, 96};

    /**
     * Picks 120 from CLUSTER_SIZES; setUpClustering hands it, together with MIN_MARKERS_IN_CLUSTER
     * and MAX_ZOOM_LEVEL, to ClusteringSettings.
     */
    private static final double CLUSTER_SIZE = CLUSTER_SIZES[3];

    private static final int MIN_MARKERS_IN_CLUSTER = 5;

    private static final int MAX_ZOOM_LEVEL = 8;

    /**
     * The four icons, the map and the geofence manager are all null when the constructor got no
     * map, and the null checks in the public methods depend on that.
     */
    private final BitmapDescriptor participatingIcon;
    private final BitmapDescriptor nonParticipatingIcon;
    private final BitmapDescriptor checkedInIcon;
    private final BitmapDescriptor favStoreIcon;
    private final GoogleMap map;
    private final GeofenceCirclesManager geofenceCirclesManager;

    private final Delegate delegate;
    private final boolean isStoreOnlySelectMode;
    private final Context context;
    /**
     * Zoom at which the visible span was last measured. It starts at -1, which no camera zoom
     * equals, so the first camera change always measures.
     */
    private float defaultZoom = -1;
    /**
     * Id of the store whose marker currently shows the checked-in icon, so refreshCheckedInOut can
     * put the participating or favorite icon back on it.
     */
    private Integer lastCheckedInStoreId = null;
    /**
     * Read once here, so a favorite store chosen after construction does not change the icons this
     * instance picks.
     */
    private final String favStoreId;

// ========================== Constructors =======================================

    public MapExtensionsHelperUX(com.google.android.gms.maps.GoogleMap map, Context context,
                                 boolean isStoreOnlySelectMode, Delegate delegate) {
        this.context = context;
        this.delegate = delegate;
        this.isStoreOnlySelectMode = isStoreOnlySelectMode;

        this.favStoreId = UserSettings.getFavoriteStoreId();

        if (map != null) {
            participatingIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin);
            nonParticipatingIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_non);
            checkedInIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_checked);
            favStoreIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_fav);

            this.map = ExtendedMapFactory.create(map, context);
            setUpClustering();
            geofenceCirclesManager = new GeofenceCirclesManager(context, this.map);

            // Listeners are set only here, so with a null map no camera or click callback ever
            // reaches the Delegate.
            this.map.setOnCameraChangeListener(createOnCameraChangeListener());
            this.map.setOnMarkerClickListener(createOnMarkerClickListener());
        } else {
            participatingIcon = null;
            nonParticipatingIcon = null;
            checkedInIcon = null;
            favStoreIcon = null;
            this.map = null;
            geofenceCirclesManager = null;
        }

    }

// ========================== Public methods =====================================


    public void setMyLocationEnabled(boolean enabled) {
        if (map != null) {
            map.setMyLocationEnabled(enabled);
        }
    }

    public void moveCamera(CameraUpdate cameraUpdate) {
        if (map != null) {
            map.moveCamera(cameraUpdate);
        }
    }

    public void clear() {
        if (map != null) {
            map.clear();
        }
        if (geofenceCirclesManager != null) {
            geofenceCirclesManager.clear();
        }
    }

    /**
     * A null list is ignored. Each option keeps the store id that createMarkerOptions stored as
     * its marker data.
     */
    public void addMarkers(List<MarkerOptions> markerOptions) {
        if (map != null && markerOptions != null) {
            for (MarkerOptions mo : markerOptions) {
                map.addMarker(mo);
            }
        }
    }

    public MarkerOptions createMarkerOptions(StoreProxy storeProxy) {
        MarkerOptions options = null;

        if (map != null) {
            options = new MarkerOptions();

            BitmapDescriptor icon;
            // Only stores with the MobilePayment feature count as participating; a null feature
            // list counts as not participating.
            boolean isParticipating = storeProxy.getFeatures() == null ? false
                    : storeProxy.getFeatures().contains(StoreFeature.MobilePayment);

            // check if this is checked in store
            String checkedInStoreId = UserSettings.getCheckInStoreId();

            // Checked-in wins over favorite, and favorite wins over plain participating. A
            // non-participating store always gets its own icon, even when it is the favorite or
            // checked in. Example: participating store 12 with check-in id "12" gets the
            // checked-in icon and sets lastCheckedInStoreId to 12. With no check-in but favorite
            // id "12", it gets the favorite icon.
            if (isParticipating) {
                if (checkedInStoreId != null && checkedInStoreId.equals(storeProxy.getId().toString())) {
                    icon = checkedInIcon;
                    // keep track of last checked in marker
                    lastCheckedInStoreId = storeProxy.getId();

                } else {
                    icon = favStoreId != null && favStoreId.equals(storeProxy.getId().toString()) ? favStoreIcon : participatingIcon;
                }
            } else {
                icon = nonParticipatingIcon;
            }

            // Participating pins are anchored at their bottom center, others at their center.
            // Coordinates are narrowed to float before the LatLng is built. refreshCheckedInOut
            // casts the Integer id stored as data back to Integer.
            options
                    .position(new LatLng(
                            storeProxy.getLatitude().floatValue(),
                            storeProxy.getLongitude().floatValue()))
                    .anchor(0.5f, isParticipating ? 1f : 0.5f)
                    .icon(icon)
                    .data(storeProxy.getId());

        }

        return options;
    }

    public void updateGeofence() {
        if (geofenceCirclesManager != null) {
            geofenceCirclesManager.update();
        }
    }

// ========================== Private methods ====================================

    private void setUpClustering() {
        if (map != null) {

            ClusteringSettings clusteringSettings = new ClusteringSettings();
            clusteringSettings.addMarkersDynamically(true);

            clusteringSettings.clusterOptionsProvider(new ClusterOptionsProviderImpl());
            clusteringSettings.clusterSize(CLUSTER_SIZE);
            clusteringSettings.setMinMarkersInCluster(MIN_MARKERS_IN_CLUSTER);
            clusteringSettings.setMaxZoomLevel(MAX_ZOOM_LEVEL);

            map.setClustering(clusteringSettings);
        }
    }

    /**
     * Fits the camera to every member of the tapped cluster, with 40 units of padding converted by
     * DpVisitor.toPixels, and animates the move instead of jumping.
     */
    private void onClusterMarkerClicked(Marker marker) {
        // Create the builder to collect all essential coordinates and to build the bounds.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        final int screenPadding = DpVisitor.toPixels(40);

        // Builds the coordinates bounds.
        for (Marker m : marker.getMarkers()) {
            boundsBuilder.include(m.getPosition());
        }

        // Gets the bounds after looping through all items.
        LatLngBounds bounds = boundsBuilder.build();

        // Zoom the camera so that all markers of the cluster are visible.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenPadding);

        map.animateCamera(cameraUpdate);
    }

    private GoogleMap.OnMarkerClickListener createOnMarkerClickListener() {
        return new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Cluster taps only zoom and are not reported. Single pins are centered and passed
                // to the Delegate.
                if (marker.isCluster()) {

                    onClusterMarkerClicked(marker);
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    if (delegate != null) {
                        delegate.onMarkerClicked(marker);
                    }
                }

                // Returning true consumes the tap, so the map does not add its own default click
                // handling on top of this camera move.
                return true;
            }
        };
    }

    private GoogleMap.OnCameraChangeListener createOnCameraChangeListener() {

        return new GoogleMap.OnCameraChangeListener() {
            private float screenDistance;

            @Override
            public void onCameraChange(CameraPosition position) {
                // The geofence manager is never null here, because this listener is only
                // registered in the branch that creates it.
                geofenceCirclesManager.onCameraChange(position);
                // The span is measured only when the zoom changed; a pure pan reuses
                // screenDistance. Example: the first change, at zoom 14, measures, calls
                // onZoomChanged and then onCameraPositionChanged. A later pan at zoom 14 calls
                // only onCameraPositionChanged, with the cached meters.
                if (position.zoom != defaultZoom) {
                    VisibleRegion vr = map.getProjection().getVisibleRegion();
                    Location center = new Location("Center");
                    Location leftMiddle = new Location("MiddleLeft");

                    double left = vr.latLngBounds.southwest.longitude;
                    double top = vr.latLngBounds.northeast.latitude;
                    double bottom = vr.latLngBounds.southwest.latitude;

                    center.setLatitude(vr.latLngBounds.getCenter().latitude);
                    center.setLongitude(vr.latLngBounds.getCenter().longitude);
                    // The left point sits at the mid-latitude of the visible box, so
                    // Location.distanceTo from the center gives half the visible width in meters.
                    leftMiddle.setLatitude((top + bottom) / 2);
                    leftMiddle.setLongitude(left);

                    defaultZoom = position.zoom;

                    float distanceInMeters = center.distanceTo(leftMiddle);
                    screenDistance = distanceInMeters;

                    if (delegate != null) {
                        delegate.onZoomChanged((int) distanceInMeters);
                    }
                }

                if (delegate != null) {
                    delegate.onCameraPositionChanged(position.target, (int) screenDistance);
                }
            }


        };
    }

    /**
     * Every cluster gets the same reused ClusterOptions, with one icon whatever its marker count,
     * anchored at its bottom center.
     */
    private static class ClusterOptionsProviderImpl implements ClusterOptionsProvider {
        private final BitmapDescriptor clusterIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_cluster);
        private final ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5F, 1.0F);

        @Override
        public ClusterOptions getClusterOptions(List<Marker> markers) {
            return this.clusterOptions.icon(this.clusterIcon);
        }
    }

    /**
     * Brings pin icons in line with the stored check-in after it changes. Example: with
     * lastCheckedInStoreId 12 and check-in "15", pin 12 goes back to the favorite or participating
     * icon, pin 15 gets the checked-in icon, and 15 is remembered. Restoring before setting
     * matters when both ids are equal, so that pin ends up checked in.
     */
    public void refreshCheckedInOut() {
        if (map == null) {
            return;
        }
        String checkinId = UserSettings.getCheckInStoreId();

        if (checkinId != null) {
            for (Marker marker : map.getMarkers()) {

                if (!marker.isCluster()) {

                    if (lastCheckedInStoreId != null && lastCheckedInStoreId.equals(marker.getData())) {
                        marker.setIcon(favStoreId != null && favStoreId.equals(marker.getData().toString()) ? favStoreIcon : participatingIcon);
                    }
                    // Requires the check-in id to parse as an int and the data of every
                    // non-cluster marker to be an Integer.
                    if ((Integer) marker.getData() == Integer.parseInt(checkinId)) {
                        marker.setIcon(checkedInIcon);
                    }
                }
            }

            lastCheckedInStoreId = Integer.parseInt(checkinId);
        } else if (lastCheckedInStoreId != null) {
            // On check-out only the one pin that was checked in is restored, then the loop stops
            // and no id is remembered.
            for (Marker marker : map.getMarkers()) {
                if (!marker.isCluster() && ((Integer) marker.getData()).equals(lastCheckedInStoreId)) {
                    marker.setIcon(favStoreId != null && favStoreId.equals(marker.getData().toString()) ? favStoreIcon : participatingIcon);
                    break;
                }
            }
            lastCheckedInStoreId = null;
        } else {
            lastCheckedInStoreId = null;
        }
    }
}
