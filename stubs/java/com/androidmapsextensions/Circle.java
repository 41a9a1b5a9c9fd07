/*
 * Stand-in for android-maps-extensions (its published jar needs the real Play Services maps, which no registry usable from this build serves): a circle on the map.
 */
package com.androidmapsextensions;

/** A circle that a GoogleMap keeps until it is removed. */
public class Circle {

    private final GoogleMap map;
    final CircleOptions options;

    Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.circles.remove(this);
        map.redraw();
    }
}
