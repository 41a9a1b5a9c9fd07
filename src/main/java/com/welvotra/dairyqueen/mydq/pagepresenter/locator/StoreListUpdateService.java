/*
 * Keeps a list of store ids near one position, sorted by distance and filtered by a store feature,
 * and hands it to a Delegate. onUpdatePosition and onUpdateFilter decide whether a refetch is
 * needed. update() copies the current position, filter and radius and starts a background task.
 * That task queries the datastore within the radius, sorts the ids by distance, keeps the nearest
 * 30 and publishes them when it finishes. Each fetch gets its own StorePublisher, and starting a
 * newer fetch or clearing the position cancels the previous one, so only the latest result reaches
 * the Delegate.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.locator;

import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.welvotra.dairyqueen.mydq.datastore.OnItemFetchCallback;
import com.welvotra.dairyqueen.mydq.datastore.entity.StoreProxy;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.tools.AsyncTaskHelper;
import com.dradelio.libdroid.tools.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreListUpdateService {
    private static final String TAG = StoreListUpdateService.class.getSimpleName();

    /**
     * Once a position is known and the radius is unchanged, moves of this many meters or less
     * don't trigger a refetch.
     */
    private static final int UPDATE_DISTANCE_METERS = 400;
    /**
     * Together with MIN_RADIUS_METERS and RADIUS_STEPS this splits the radius range into 10 steps
     * of 7000 m each, and getNewRadius snaps to them.
     */
    private static final int MAX_RADIUS_METERS = 100000;
    public static final int MIN_RADIUS_METERS = 30000;
    private static final int RADIUS_STEPS = 10;
    /**
     * Most store ids kept after sorting, so the Delegate gets at most the 30 nearest.
     */
    private static final int MAX_COUNT = 30;

    /**
     * Radius for the next fetch; it starts at the minimum and is only replaced in
     * onUpdatePosition.
     */
    private int radius = MIN_RADIUS_METERS;

    private StoreFeature currentStoreFeature;

    /**
     * Null means no position is known, and update() then reports null instead of fetching.
     */
    private LatLng currentPosition;

    private final Delegate delegate;

    /**
     * Publisher of the most recent fetch; it is cancelled before a newer fetch replaces it and
     * when the position is cleared.
     */
    private StorePublisher publisher;

    /**
     * --------------------------------------------------------------------------------------------
     * ------------------------- Constructor(s) and initialization of member variables ------------
     * --------------------------------------------------------------------------------------------
     */
    public StoreListUpdateService(Delegate delegate, StoreFeature storeFeature) {
        this.delegate = delegate;
        this.currentStoreFeature = storeFeature;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * ------------------------------------ Event Handlers ----------------------------------------
     * --------------------------------------------------------------------------------------------
     */
    public void onUpdateFilter(StoreFeature storeFeature) {
        // Compared by reference; the same filter again changes nothing. update() only fetches if a
        // position is already known.
        if (currentStoreFeature != storeFeature) {
            currentStoreFeature = storeFeature;
            update();
        }
    }

    /**
     * Returns the current radius when screenSize is null. Otherwise it triples screenSize, clamps
     * the result to 30000..100000 and rounds down to a 7000 m step. Example: 15000 gives 45000;
     * (15000/70000)*10 = 2.14 truncates to 2, so the result is 30000 + 2*7000 = 44000. The value
     * 9000 gives 27000, which is below the minimum and stays at 30000.
     */
    private int getNewRadius(Integer screenSize) {
        int result = MIN_RADIUS_METERS;
        if (screenSize == null) {
            result = radius;
        } else {
            // This local shadows the field and holds the tripled screen size, not the current
            // radius.
            int radius = screenSize * 3;
            if (radius >= MIN_RADIUS_METERS) {
                if (radius > MAX_RADIUS_METERS) {
                    result = MAX_RADIUS_METERS;
                } else {
                    // del runs from 0 to 10 because the value is between the bounds; exactly
                    // 100000 gives 10 and maps back to 100000.
                    int del = (int)((radius - MIN_RADIUS_METERS) / (float) (MAX_RADIUS_METERS - MIN_RADIUS_METERS) * RADIUS_STEPS);
                    result = MIN_RADIUS_METERS + del * (MAX_RADIUS_METERS - MIN_RADIUS_METERS) / RADIUS_STEPS;
                }
            }
        }
        return result;
    }

    /**
     * A null position cancels any pending result, reports null and forgets the position. The new
     * radius is still stored so the next real position compares against it. A non-null position
     * refetches when it is the first one, when the radius changed, or when it moved more than 400
     * m.
     */
    public void onUpdatePosition(LatLng position, Integer screenSize) {
        int newRadius = getNewRadius(screenSize);
        if (position == null) {
            if (publisher != null) {
                publisher.cancel();
            }
            delegate.onUpdated(null);
            currentPosition = null;
            radius = newRadius;
        } else {
            if (currentPosition == null || radius != newRadius) {
                currentPosition = position;
                radius = newRadius;
                update();
            } else {
                // Both points are non-null here, so the -1 case of getDistance can't occur.
                int distance = getDistance(currentPosition, position);
                if (distance > UPDATE_DISTANCE_METERS) {
                    currentPosition = position;
                    update();
                }
            }
        }
    }

    /**
     * Straight-line distance in whole meters from Location.distanceTo, truncated to int; -1 when
     * either point is missing.
     */
    private int getDistance(LatLng p1, LatLng p2) {
        if (p1 == null || p2 == null) {
            return -1;
        }
        Location l1 = new Location("");
        Location l2 = new Location("");

        l1.setLatitude(p1.latitude);
        l1.setLongitude(p1.longitude);

        l2.setLatitude(p2.latitude);
        l2.setLongitude(p2.longitude);

        return (int)l1.distanceTo(l2);
    }

    /**
     * --------------------------------------------------------------------------------------------
     * ----------------------------------------- Operations ---------------------------------------
     * --------------------------------------------------------------------------------------------
     */
    private void update() {
        // Copies the fields so the background task works with the values of this moment even if
        // they change while it runs.
        final LatLng position = currentPosition;
        final StoreFeature storeFeature = currentStoreFeature;
        final int updateRadius = radius;
        if (position != null) {
            // The Delegate is told a fetch has begun before the task is started.
            delegate.onStartUpdate();
            update(position, updateRadius, storeFeature, new StorePublisher(delegate));
        } else {
            delegate.onUpdated(null);
        }
    }

    /**
     * The previous publisher is cancelled before the new one is stored. An older task still runs
     * to completion, but its publish call is dropped.
     */
    private void update(final LatLng position, final int radius, final StoreFeature storeFeature, final StorePublisher publisher) {
        final Location distancePosition = new Location("");
        if (this.publisher != null) {
            this.publisher.cancel();
        }
        this.publisher = publisher;

        distancePosition.setLatitude(position.latitude);
        distancePosition.setLongitude(position.longitude);

        AsyncTask<Void, Void, List<Integer>> task = new AsyncTask<Void, Void, List<Integer>>() {

            @Override
            protected List<Integer> doInBackground(Void... params) {
                List<Integer> storeIds = new ArrayList<Integer>();
                final Map<Integer, Integer> distanceByStoreId = new HashMap<Integer, Integer>();
                final List<Integer> storeIdsRef = storeIds;
                // For each store that passes the filter, records its id and its distance in the
                // map the comparator reads.
                OnItemFetchCallback<StoreProxy> storeCallback = new OnItemFetchCallback<StoreProxy>() {
                    @Override
                    public void onFetch(StoreProxy store) {
                        if (isStoreVisible(store, storeFeature)) {
                            storeIdsRef.add(store.getId());
                            distanceByStoreId.put(store.getId(), getStoreDistance(store, distancePosition));
                        }
                    }
                };
                // The sort below works on whatever ids the callback has added by the time this
                // call returns.
                DatastoreFacade.getStoreList(storeCallback, position.latitude, position.longitude, radius);
                // Ascending by the recorded distance, nearest first. The distances are never null
                // here, because distancePosition is always set.
                Collections.sort(storeIds, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer id_1, Integer id_2) {
                        Integer intRef = distanceByStoreId.get(id_2);
                        Integer distance_2 = intRef;
                        Integer distance_1 = distanceByStoreId.get(id_1);
                        return distance_1 - distance_2;
                    }
                });
                // Trimming after the sort keeps the 30 nearest stores, not an arbitrary 30.
                if (storeIds.size() > MAX_COUNT) {
                    storeIds = storeIds.subList(0, MAX_COUNT);
                }
                return storeIds;
            }

            @Override
            protected void onPostExecute(List<Integer> list) {
                // Runs on the main thread and reaches the Delegate only if this publisher was not
                // cancelled meanwhile.
                publisher.publish(list);
            }
            @Override
            protected void onCancelled() {
            }
        };

        AsyncTaskHelper.execute(task);
    }

    /**
     * A null filter shows every store. Otherwise the store needs a non-empty feature list that
     * contains the filter, because && binds tighter than ||.
     */
    public static boolean isStoreVisible(StoreProxy store, StoreFeature storeFilter) {
        return storeFilter == null || !CollectionUtils.isEmpty(store.getFeatures()) && store.getFeatures().contains(storeFilter);
    }

    /**
     * Distance in meters times 1000, used only as a sort key; 1.5 km becomes 1500000. The
     * coordinates are narrowed to float first. Null comes back only when no reference location is
     * given.
     */
    private Integer getStoreDistance(StoreProxy store, Location distancePosition) {
        Integer distance = null;
        if (distancePosition != null) {
            Location storeLocation = new Location("");
            storeLocation.setLatitude(store.getLatitude().floatValue());
            storeLocation.setLongitude(store.getLongitude().floatValue());
            distance = (int)(storeLocation.distanceTo(distancePosition) * 1000f);
        }
        return distance;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * -------------------------------------- Helper Classes --------------------------------------
     * --------------------------------------------------------------------------------------------
     */
    public interface Delegate {
        /**
         * Receives ids sorted nearest first, or null when there is no position.
         */
        void onUpdated(List<Integer> list);
        /**
         * Called before each background fetch starts.
         */
        void onStartUpdate();
    }

    /**
     * Delivers at most one result: both cancel and a first publish clear the delegate, so later
     * calls do nothing.
     */
    private class StorePublisher {
        private Delegate delegate;

        public StorePublisher(Delegate delegate) {
            this.delegate = delegate;
        }

        public void cancel() {
            delegate = null;
        }

        public void publish(List<Integer> list) {
            if (delegate != null) {
                delegate.onUpdated(list);
                delegate = null;
            }
        }
    }
}
