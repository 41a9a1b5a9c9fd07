/*
 * Stand-in for Google Maps (Play Services is not served by any registry usable from this build; the map renderer is not rebuilt): a plain FrameLayout that holds a GoogleMap; it draws no map. A tap on it is a
 * click on the map at that pixel. The lifecycle calls have nothing to start or stop.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** A view that shows a map. */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
