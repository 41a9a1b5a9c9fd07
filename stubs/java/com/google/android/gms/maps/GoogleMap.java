/*
 * Stand-in for Google Maps (Play Services is not served by any registry usable from this build; the map renderer is not rebuilt): the map of a MapView keeps its camera, padding and settings, and calls its
 * listeners (camera changes on the main looper after each move, clicks on a tap on the view).
 * Moves and animations take the camera to its new position at once, and the view is drawn again.
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** The map shown by a MapView. */
public class GoogleMap {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    /** Told when an animation ends or is cancelled. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Told the camera's position after it has moved. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Told the point on the earth of a tap on the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Stand-in only: what is drawn over the map's plain ground. */
    public interface Overlay {
        void draw(Canvas canvas);
    }

    private final MapView view;
    Overlay overlay;
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private final Runnable reportCamera = new Runnable() {
        @Override
        public void run() {
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(camera);
            }
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Stand-in only: sets what is drawn over the ground, and draws the view again. */
    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
        view.postInvalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Keeps the camera's target at the centre of the view less these borders. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), padding, density());
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(this);
        float zoom = Float.isNaN(next.zoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom);
        mainHandler.removeCallbacks(reportCamera);
        mainHandler.post(reportCamera);
        view.postInvalidate();
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** A tap on the view at this pixel. */
    void click(Point point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(point));
        }
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
