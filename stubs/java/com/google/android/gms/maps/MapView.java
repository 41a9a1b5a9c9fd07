/*
 * Stand-in for Google Maps (Play Services is not served by any registry usable from this build; the map renderer is not rebuilt): a plain FrameLayout that holds a GoogleMap; it draws no tiles, only one plain
 * ground colour and what the map's overlay draws over it (the extended map's markers and circles). A tap on it is a
 * click on the map at that pixel. The lifecycle calls have nothing to start or stop.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** A view that shows a map. */
public class MapView extends FrameLayout {

    /** The plain ground that stands for the map's tiles. */
    private static final int GROUND = 0xFFE8E4D8;

    private final GoogleMap map = new GoogleMap(this);
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(GROUND);
        if (map.overlay != null) {
            map.overlay.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY)
                        <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.click(new Point((int) event.getX(), (int) event.getY()));
        }
        return true;
    }
}
