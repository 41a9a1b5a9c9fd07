/*
 * Forwards the host's lifecycle callbacks to each registered MapView. Maps are held through weak
 * references, so this list does not keep them alive, and every callback skips a map that has been
 * collected or unregistered. The resumed flag records whether the host is between onResume and
 * onPause, so a map registered late is brought straight into the resumed state.
 */
package com.welvotra.dairyqueen.mydq.controller;

import android.os.Bundle;

import com.google.android.gms.maps.MapView;
import com.dradelio.libdroid.controller.Controller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapViewController implements Controller {
    private final static String TAG = MapViewController.class.getSimpleName();

    private final List<WeakReference<MapView>> maps = new ArrayList<WeakReference<MapView>>();
    /**
     * The bundle given at construction is reused for every map's onCreate, including maps
     * registered long after construction.
     */
    private final Bundle savedInstanceState;

    private boolean resumed = false;

    public MapViewController(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
    }

    /**
     * The returned value is the map's slot in the list and is the handle that unregister expects:
     * the first map gets 0, the second gets 1. Entries are never removed, so handed-out indexes
     * stay stable.
     */
    public int register(MapView map) {
        maps.add(new WeakReference<MapView>(map));

        map.onCreate(savedInstanceState);

        if (resumed) {
            map.onResume();
        }

        return maps.size() - 1;
    }

    public void unregister(int index) {
        if (index >= 0 && index < maps.size()) {
            // Clearing the reference, rather than removing the entry, keeps every later index
            // valid. An index outside the list is ignored.
            maps.get(index).clear();
        }
    }

    @Override
    public void onResume() {
        resumed = true;
        for (WeakReference<MapView> ref : maps) {
            MapView map = ref.get();
            if (map != null) {
                map.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        for (WeakReference<MapView> ref : maps) {
            MapView map = ref.get();
            if (map != null) {
                map.onPause();
            }
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        for (WeakReference<MapView> ref : maps) {
            MapView map = ref.get();
            if (map != null) {
                map.onDestroy();
            }
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        for (WeakReference<MapView> ref : maps) {
            MapView map = ref.get();
            if (map != null) {
                map.onSaveInstanceState(savedInstanceState);
            }
        }
    }

    public void onLowMemory() {
        for (WeakReference<MapView> ref : maps) {
            MapView map = ref.get();
            if (map != null) {
                map.onLowMemory();
            }
        }
    }
}
