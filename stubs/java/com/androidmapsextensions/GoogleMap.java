/*
 * Stand-in for android-maps-extensions (its published jar needs the real Play Services maps, which no registry usable from this build serves), with getVisibleMarkers, which the published 2.4.0 lacks: a map over the Play
 * Services map that keeps markers and circles, groups markers into clusters as its
 * ClusteringSettings say, draws them over the map's plain ground (each shown marker's icon, or a
 * plain dot, at its point; each circle as an outline) and turns a tap near a shown marker into a marker click.
 */
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map with markers that carry data and gather into clusters. */
public class GoogleMap {

    /** How far from a shown marker's position a tap still hits it, in dp. */
    private static final float TAP_RADIUS_DP = 24;
    /** The latitude of the top edge of the Web Mercator world. */
    private static final double MAX_LATITUDE = 85.0511287798;

    /** Told the camera's position after it has moved. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Told of a click on a marker or a cluster marker; true means the click was handled. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told the point of a tap on the map away from any marker. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final com.google.android.gms.maps.GoogleMap map;
    private final Context context;
    private final float density;
    private final List<Marker> markers = new ArrayList<Marker>();
    final List<Circle> circles = new ArrayList<Circle>();
    private ClusteringSettings clusteringSettings;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    public GoogleMap(com.google.android.gms.maps.GoogleMap map, Context context) {
        this.map = map;
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        map.setOnMapClickListener(this::onClick);
        redraw();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        map.setOnCameraChangeListener(listener == null ? null : listener::onCameraChange);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    public void moveCamera(CameraUpdate update) {
        map.moveCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        map.animateCamera(update, null);
    }

    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    public Projection getProjection() {
        return map.getProjection();
    }

    public void setClustering(ClusteringSettings settings) {
        clusteringSettings = settings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.position, options.icon, options.anchorU, options.anchorV, options.data, null);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        redraw();
        return circle;
    }

    /** Removes every marker and circle. */
    public void clear() {
        markers.clear();
        circles.clear();
        redraw();
    }

    /** Draws the map again after its markers or circles changed. */
    void redraw() {
        map.setOverlay(this::draw);
    }

    /** Each circle as an outline in its colour, then each shown marker's icon (or a plain dot) at its point. */
    private void draw(Canvas canvas) {
        Projection projection = map.getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        for (Circle circle : circles) {
            Point centre = projection.toScreenLocation(circle.options.center);
            // A degree of latitude is about 111,320 metres.
            Point edge = projection.toScreenLocation(new LatLng(circle.options.center.latitude
                    + circle.options.radius / 111320, circle.options.center.longitude));
            paint.setColor(circle.options.fillColor | 0xFF000000);
            paint.setStrokeWidth(circle.options.strokeWidth);
            canvas.drawCircle(centre.x, centre.y, centre.y - edge.y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFC8102E);
        for (Marker marker : getVisibleMarkers(0)) {
            Point at = projection.toScreenLocation(marker.getPosition());
            Drawable icon = marker.icon == null ? null : context.getDrawable(marker.icon.resourceId);
            if (icon == null) {
                canvas.drawCircle(at.x, at.y, 6 * density, paint);
            } else {
                int left = at.x - Math.round(marker.anchorU * icon.getIntrinsicWidth());
                int top = at.y - Math.round(marker.anchorV * icon.getIntrinsicHeight());
                icon.setBounds(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
                icon.draw(canvas);
            }
        }
    }

    /** Every marker added, none of them a cluster marker. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The markers and cluster markers shown within the view, widened by the margin in pixels. */
    public List<Marker> getVisibleMarkers(int margin) {
        Projection projection = map.getProjection();
        LatLngBounds region = projection.getVisibleRegion().latLngBounds;
        Point bottomLeft = projection.toScreenLocation(region.southwest);
        Point topRight = projection.toScreenLocation(region.northeast);
        List<Marker> visible = new ArrayList<Marker>();
        for (Marker marker : shownMarkers(projection)) {
            Point at = projection.toScreenLocation(marker.getPosition());
            if (at.x >= bottomLeft.x - margin && at.x <= topRight.x + margin
                    && at.y >= topRight.y - margin && at.y <= bottomLeft.y + margin) {
                visible.add(marker);
            }
        }
        return visible;
    }

    /**
     * The markers as the camera shows them: up to the zoom cap, markers in one clusterSize square
     * of the world, at least minMarkersInCluster of them, are replaced by one cluster marker at
     * their mean position.
     */
    private List<Marker> shownMarkers(Projection projection) {
        ClusteringSettings settings = clusteringSettings;
        if (settings == null || map.getCameraPosition().zoom > settings.maxZoomLevel) {
            return getMarkers();
        }
        Point origin = projection.toScreenLocation(new LatLng(MAX_LATITUDE, -180));
        double cellSize = settings.clusterSize * density;
        Map<Point, List<Marker>> cells = new LinkedHashMap<Point, List<Marker>>();
        for (Marker marker : markers) {
            Point at = projection.toScreenLocation(marker.getPosition());
            Point cell = new Point((int) Math.floor((at.x - origin.x) / cellSize),
                    (int) Math.floor((at.y - origin.y) / cellSize));
            cells.computeIfAbsent(cell, key -> new ArrayList<Marker>()).add(marker);
        }
        List<Marker> shown = new ArrayList<Marker>();
        for (List<Marker> group : cells.values()) {
            if (group.size() < settings.minMarkersInCluster) {
                shown.addAll(group);
            } else {
                double latitude = 0;
                double longitude = 0;
                for (Marker marker : group) {
                    latitude += marker.getPosition().latitude;
                    longitude += marker.getPosition().longitude;
                }
                ClusterOptions options = settings.clusterOptionsProvider != null
                        ? settings.clusterOptionsProvider.getClusterOptions(group) : new ClusterOptions();
                shown.add(new Marker(this, new LatLng(latitude / group.size(), longitude / group.size()),
                        options.icon, options.anchorU, options.anchorV, null, group));
            }
        }
        return shown;
    }

    /** A tap on the map: a click on the nearest shown marker within reach, else a map click. */
    private void onClick(LatLng point) {
        Projection projection = map.getProjection();
        Point tap = projection.toScreenLocation(point);
        Marker hit = null;
        double nearest = TAP_RADIUS_DP * density;
        for (Marker marker : shownMarkers(projection)) {
            Point at = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(at.x - tap.x, at.y - tap.y);
            if (distance <= nearest) {
                nearest = distance;
                hit = marker;
            }
        }
        if (hit != null) {
            if (onMarkerClickListener != null) {
                onMarkerClickListener.onMarkerClick(hit);
            }
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }
}
