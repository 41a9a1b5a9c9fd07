/*
 * Wraps a Google map in the Android Maps Extensions map with marker clustering, turns stores into
 * markers whose pin shows whether the store accepts mobile payment, is the favourite or is the
 * current check-in, and forwards clicks and camera changes to a Delegate. Each store marker
 * carries the store's Integer id as its data; createMarkerOptions records which ids got the
 * favourite and checked-in pins, and the two refresh methods use those remembered ids to restore
 * the old marker's pin and set the new one after the user settings change. Camera changes are
 * reported with the visible half-width in meters.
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
import com.dradelio.libdroid.tools.StringUtils;

import java.util.List;

/**
 * With a null realMap the icons and map stay null, and the public methods become no-ops or return
 * null. The exception is refreshFavStore, which requires a map.
 */
public class MapExtensionsHelper {

    private static final String TAG = MapExtensionsHelper.class.getSimpleName();

    private static final int MIN_MARKERS_IN_CLUSTER = 5;

    private static final int MAX_ZOOM_LEVEL = 8;

    private static final float DEFAULT_ZOOM = 14.0f;

    private static final double[] CLUSTER_SIZES = new double[]{180, 160, 144, 120, 96};
    /**
     * Picks 120, the entry at index 3.
     */
    private static final double CLUSTER_SIZE = CLUSTER_SIZES[3];

    public static interface Delegate {

        void onMarkerClicked(Marker marker);

        void onStoreClicked(Store store);

        void onMapClicked();

        void onZoomChanged(int sizeInMeters);

        void onCameraPositionChanged(LatLng latLng, int deflectionInMeters);
    }

    /**
     * Hands out one shared ClusterOptions instance for every cluster, with the cluster icon set
     * each time; the anchor 0.5, 1.0 puts the icon's bottom centre on the cluster position.
     */
    private static class ClusterOptionsProviderImpl implements ClusterOptionsProvider {

        private final BitmapDescriptor clusterIcon;
        private final ClusterOptions clusterOptions;

        public ClusterOptionsProviderImpl() {
            clusterIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_cluster);
            clusterOptions = new ClusterOptions().anchor(0.5f, 1.0f);
        }

        @Override
        public ClusterOptions getClusterOptions(List<Marker> markerList) {
            return clusterOptions.icon(clusterIcon);
        }
    }


    private final Context context;
    private final boolean isStoreOnlySelectMode;
    private final GoogleMap map;
    private final Delegate delegate;
    private final BitmapDescriptor participatingIcon;
    private final BitmapDescriptor nonParticipatingIcon;
    private final BitmapDescriptor checkedInIcon;
    private final BitmapDescriptor favStoreIcon;
    /**
     * -1 is below any real zoom level, so the first camera change always counts as a zoom change
     * and computes the screen distance.
     */
    private float defaultZoom = -1;
    private Integer lastCheckedInStoreId = null;
    private Integer lastFavStoreId = null;
    /**
     * Read once at construction; createMarkerOptions compares against this value, while
     * refreshFavStore reads the current setting each time.
     */
    private final String favStoreId;


    public MapExtensionsHelper(com.google.android.gms.maps.GoogleMap realMap, Context context, boolean isStoreOnlySelectMode, final Delegate delegate) {
        this.context = context;
        this.delegate = delegate;
        this.isStoreOnlySelectMode = isStoreOnlySelectMode;
        favStoreId = UserSettings.getFavoriteStoreId();

        if (realMap != null) {
            participatingIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin);
            nonParticipatingIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_non);
            checkedInIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_checked);
            favStoreIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_fav);
            // extended map
            map = ExtendedMapFactory.create(realMap, context);
            setUpClustering();

            map.setOnCameraChangeListener(createOnCameraChangeListener());
            map.setOnMarkerClickListener(createOnMarkerClickListener());
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (delegate != null) {
                        delegate.onMapClicked();
                    }
                }
            });
        } else {
            participatingIcon = null;
            nonParticipatingIcon = null;
            checkedInIcon = null;
            favStoreIcon = null;
            map = null;
        }
    }

    public void setMyLocationEnabled(boolean isMyLocationEnabled) {
        if (map != null) {
            map.setMyLocationEnabled(isMyLocationEnabled);
        }
    }

    public void moveCamera(CameraUpdate cameraUpdate) {
        if (map != null) {
            map.moveCamera(cameraUpdate);
        }
    }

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

    public void clear() {
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Markers meant for the refresh methods need an Integer store id as data, as
     * createMarkerOptions sets, since those methods cast the data of every non-cluster marker.
     */
    public void addMarkers(List<MarkerOptions> newMarkerOptionsList) {
        if (map != null) {
            if (newMarkerOptionsList != null) {
                for (MarkerOptions markerOptions : newMarkerOptionsList) {
                    map.addMarker(markerOptions);
                }
            }
        }
    }

    /**
     * Picks the pin by priority: a participating store that is the current check-in gets the
     * checked-in pin, else the favourite pin if its id matches favStoreId, else the plain
     * participating pin; a store without MobilePayment always gets the non-participating pin. As a
     * side effect it records the checked-in and favourite ids for the refresh methods; e.g. with
     * check-in "42" and favourite "42", store 42 gets the checked-in pin and both last ids become
     * 42.
     */
    public MarkerOptions createMarkerOptions(StoreProxy store) {
        if (map != null) {
            MarkerOptions result = new MarkerOptions();
            boolean isParticipating = (store.getFeatures() != null) && store.getFeatures().contains(StoreFeature.MobilePayment);
            BitmapDescriptor currentIcon;
            String currentStoreId = UserSettings.getCheckInStoreId();
            if (isParticipating) {
                if ((currentStoreId != null) && currentStoreId.equals(store.getId().toString())) {
                    currentIcon = checkedInIcon;
                    lastCheckedInStoreId = store.getId();
                    // The favourite id is still recorded under the checked-in pin so
                    // refreshFavStore can find this marker later.
                    if ((favStoreId != null) && favStoreId.equals(store.getId().toString())) {
                        lastFavStoreId = store.getId();
                    }
                } else if ((favStoreId != null) && favStoreId.equals(store.getId().toString())) {
                    currentIcon = favStoreIcon;
                    lastFavStoreId = store.getId();
                } else {
                    currentIcon = participatingIcon;
                }
            } else {
                currentIcon = nonParticipatingIcon;
            }
            // Participating pins are anchored at their bottom tip while the non-participating icon
            // is centred on the position; the data is the store id the refresh methods match
            // markers by.
            result
                    .position(new LatLng(store.getLatitude().floatValue(), store.getLongitude().floatValue()))
                    .anchor(0.5f, isParticipating ? 1.0f : 0.5f)
                    .icon(currentIcon)
                    .data(store.getId());

            return result;
        } else {
            return null;
        }
    }

    public void updateGeofence() {}

    /**
     * Zooms to fit every marker inside the cluster with 40 dp of padding converted to pixels. Only
     * reached from the marker click listener, which exists only when the map is set.
     */
    private void onClusterMarkerClicked(Marker clusterMarker) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int padding = DpVisitor.toPixels(40f);

        for (Marker marker : clusterMarker.getMarkers()) {
            builder.include(marker.getPosition());
        }

        LatLngBounds bounds = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        map.animateCamera(cameraUpdate);
    }

    private GoogleMap.OnMarkerClickListener createOnMarkerClickListener() {
        return new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Returning true consumes the click in both branches, so the map's default marker
                // handling does not run; a cluster click zooms in and is not passed to the
                // delegate.
                if (marker.isCluster()) {
                    onClusterMarkerClicked(marker);
                    return true;
                }

                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

                if (delegate != null) {
                    delegate.onMarkerClicked(marker);
                }
                return true;
            }
        };
    }

    private GoogleMap.OnCameraChangeListener createOnCameraChangeListener() {
        return new GoogleMap.OnCameraChangeListener() {
            private float screenDistance;

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // Distance work runs only when the zoom differs from the last recorded one; camera
                // moves without a zoom change reuse the stored screenDistance.
                if (cameraPosition.zoom != defaultZoom) {

                    VisibleRegion vr = map.getProjection().getVisibleRegion();
                    Location centerScreenLocation = new Location("Center");
                    Location left = new Location("MiddleLeft");
                    // The left point sits on the west edge at the middle latitude of the visible
                    // bounds, so its distance from the centre is half the visible width in meters.
                    double sw = vr.latLngBounds.southwest.longitude;
                    double ne = vr.latLngBounds.northeast.latitude;
                    double tempSW = vr.latLngBounds.southwest.latitude;
                    double halfLat = (ne + tempSW) / 2;
                    centerScreenLocation.setLatitude(vr.latLngBounds.getCenter().latitude);
                    centerScreenLocation.setLongitude(vr.latLngBounds.getCenter().longitude);
                    left.setLatitude(halfLat);
                    left.setLongitude(sw);

                    defaultZoom = cameraPosition.zoom;
                    // Kept in the listener instance between calls so onCameraPositionChanged
                    // always gets the latest computed width.
                    screenDistance = centerScreenLocation.distanceTo(left);

                    if (delegate != null) {
                        delegate.onZoomChanged((int) screenDistance);
                    }
                }

                if (delegate != null) {
                    delegate.onCameraPositionChanged(cameraPosition.target, (int) screenDistance);
                }
            }
        };
    }

    /**
     * Returns null when StringUtils reports the id empty; a non-numeric id makes Integer.parseInt
     * throw NumberFormatException.
     */
    private Integer parseId(String id) {
        return StringUtils.isEmpty(id) ? null : Integer.valueOf(Integer.parseInt(id));
    }

    /**
     * When a favourite is set, the old favourite marker falls back to the checked-in or plain pin
     * and the new one gets the favourite pin unless it is the current check-in; the fallback runs
     * first so an unchanged favourite ends with the favourite pin. With no favourite, only the old
     * marker is restored. lastFavStoreId then follows the setting.
     */
    public void refreshFavStore() {
        String currentFavStoreId = UserSettings.getFavoriteStoreId();
        String activeStoreId = UserSettings.getCheckInStoreId();
        Integer activeStoreIdInteger = parseId(activeStoreId);
        Integer currentStoreIdInteger = parseId(currentFavStoreId);
        if (!StringUtils.isEmpty(currentFavStoreId)) {
            for (Marker marker : map.getMarkers()) {
                if ((!marker.isCluster())) {
                    // marker.getData() is an Object; Integer.equals matches only an Integer with
                    // the same value.
                    if ((lastFavStoreId != null) && lastFavStoreId.equals(marker.getData())) {
                        if ((activeStoreIdInteger != null) && activeStoreIdInteger.equals(marker.getData())) {
                            marker.setIcon(checkedInIcon);
                        } else {
                            marker.setIcon(participatingIcon);
                        }
                    }
                    if ((currentStoreIdInteger != null) && currentStoreIdInteger.equals(marker.getData())) {
                        if ((activeStoreIdInteger != null) && activeStoreIdInteger.equals(marker.getData())) {
                            marker.setIcon(checkedInIcon);
                        } else {
                            marker.setIcon(favStoreIcon);
                        }
                    }
                }
            }
            lastFavStoreId = currentStoreIdInteger;
        } else {
            if (lastFavStoreId != null) {
                for (Marker marker : map.getMarkers()) {
                    if ((!marker.isCluster()) && (lastFavStoreId != null) && lastFavStoreId.equals(marker.getData())) {
                        if ((activeStoreIdInteger != null) && activeStoreIdInteger.equals(marker.getData())) {
                            marker.setIcon(checkedInIcon);
                        } else {
                            marker.setIcon(participatingIcon);
                        }
                    }
                }
            }
            lastFavStoreId = null;
        }
    }

    /**
     * Mirrors refreshFavStore for the check-in: the previously checked-in marker reverts to the
     * favourite pin if its id equals the current favourite setting, otherwise the plain pin, and
     * the marker matching the new check-in id gets the checked-in pin. Running the revert first
     * means an unchanged check-in keeps its checked-in pin.
     */
    public void refreshCheckedInOut() {
        if (map == null) {
            return;
        }
        String currentStoreId = UserSettings.getCheckInStoreId();
        String currentFavStoreId = UserSettings.getFavoriteStoreId();

        if (currentStoreId != null) {
            for (Marker marker : map.getMarkers()) {
                if (!marker.isCluster()) {
                    if (lastCheckedInStoreId != null && lastCheckedInStoreId.equals((Integer) marker.getData())) {
                        marker.setIcon(((currentFavStoreId != null) && currentFavStoreId.equals(marker.getData().toString())) ? favStoreIcon : participatingIcon);
                    }
                    // The cast and intValue need every non-cluster marker to carry an Integer as
                    // data, and currentStoreId must be numeric or parseInt throws.
                    if (((Integer) marker.getData()).intValue() == Integer.parseInt(currentStoreId)) {
                        marker.setIcon(checkedInIcon);
                    }
                }
            }
            lastCheckedInStoreId = Integer.parseInt(currentStoreId);
        } else {
            if (lastCheckedInStoreId != null) {
                for (Marker marker : map.getMarkers()) {
                    // Only one marker is expected per store id, so the loop stops at the first
                    // match.
                    if (!marker.isCluster() && marker.getData().equals(lastCheckedInStoreId)) {
                        marker.setIcon(((currentFavStoreId != null) && currentFavStoreId.equals(marker.getData().toString())) ? favStoreIcon : participatingIcon);
                        break;
                    }
                }
            }
            lastCheckedInStoreId = null;
        }
    }
}
