/*
 * Draws a filled circle around each visible, non-cluster store marker once the camera zoom reaches
 * 13, and removes the circles below that zoom. Camera changes feed update, which either redraws
 * every circle, removes them all, or adds circles only for newly visible markers while enabled.
 * Circles are kept per marker, so each is drawn once and all can be removed together. clear
 * removes them and resets enabled.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.content.Context;
import android.util.Log;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.CameraPosition;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofenceCirclesManager {
	
	public GeofenceCirclesManager(Context context, GoogleMap map) {
		this.map = map;
		this.context = context;
	}

	public void onCameraChange(CameraPosition cameraPosition) {
		update(cameraPosition.zoom);
	}
	
	public void clear() {
		hideStoreGeofence();
		enabled = false;
	}

	public void update() {
		CameraPosition cameraPosition = map.getCameraPosition();
		if (cameraPosition != null) {
			update(cameraPosition.zoom);
		}
	}
	
	public void update(float zoom) {
		// enabled tracks whether circles should be shown. Crossing 13 upward redraws them all,
		// crossing it downward removes them all, and camera moves at 13 or above only add missing
		// ones.
		if (!enabled && zoom >= MIN_GEOFENCE_ZOOM_LEVEL) {
			enabled = true;
			showStoreGeofence();
		} else if (enabled && zoom < MIN_GEOFENCE_ZOOM_LEVEL) {
			enabled = false;
			hideStoreGeofence();
		} else if (enabled) {
			updateStoreGeofence();
		}
	}
	
	private List<Marker> getVisibleMarkers() {
		return (map != null) ? map.getVisibleMarkers(0) : null;
	}

	private void updateStoreGeofence() {
		final List<Marker> visibleMarkers = getVisibleMarkers();
		if (visibleMarkers != null) {
			for (Marker m : visibleMarkers) {
				// A marker that already has a circle keeps it, so repeated camera events do not
				// stack circles.
				if (!m.isCluster() && m.isVisible() && geofenceCircles.get(m) == null) {
					Circle circle = createGeofenceCircle(m);
					if (circle != null) {
						geofenceCircles.put(m, circle);
					}
				}
			}
		}
	}

	private void showStoreGeofence() {
		final List<Marker> visibleMarkers = getVisibleMarkers();
		// Existing circles are removed first, so a full redraw never duplicates them.
		hideStoreGeofence();
		if (visibleMarkers != null) {
			for (Marker m : visibleMarkers) {
				if (!m.isCluster() && m.isVisible()) {
					Circle circle = createGeofenceCircle(m);
					if (circle != null) {
						geofenceCircles.put(m, circle);
					}
				}
			}
		}
	}

	private Circle createGeofenceCircle(Marker m) {
		Circle circle = null;
		CircleOptions options = new CircleOptions();
		// Marker data holds the store id. A marker without an id, or whose store the datastore
		// does not return, gets no circle.
		Integer storeId = (Integer) m.getData();
		final Store store = (storeId == null) ? null : DatastoreFacade.get(storeId);
		if (store != null) {
			// The radius, in meters, comes from the store and falls back to 400 when it is missing
			// or not positive.
			final int radius = (store.getGeofenceRadius() != null && store.getGeofenceRadius() > 0) ? store.getGeofenceRadius() : DEFAULT_GEOFENCE_RADIUS;
			options.fillColor(context.getResources().getColor(R.color.bg_store_geofence));
			options.strokeWidth(0.0f);
			options.center(m.getPosition());
			options.radius(radius);
			circle = map.addCircle(options);
		}
		return circle;
	}

	private void hideStoreGeofence() {
		Log.d(TAG, "hideStoreGeofence");
		for (Circle circle : geofenceCircles.values()) {
			circle.remove();
		}
		geofenceCircles.clear();
	}

	private static final int DEFAULT_GEOFENCE_RADIUS = 400;
	private static final int MIN_GEOFENCE_ZOOM_LEVEL = 13;
	private static final String TAG = GeofenceCirclesManager.class.getSimpleName();
	private final GoogleMap map;
	private final Map<Marker, Circle> geofenceCircles = new HashMap<Marker, Circle>();
	private boolean enabled = false;
	private final Context context;

}
