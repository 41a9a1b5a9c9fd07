package com.welvotra.dairyqueen.mydq.datastore.facade;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.datastore.DataStore;
import com.welvotra.dairyqueen.mydq.datastore.DataStoreHolder;
import com.welvotra.dairyqueen.mydq.datastore.OnItemFetchCallback;
import com.welvotra.dairyqueen.mydq.datastore.entity.StoreProxy;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;

import java.util.List;

/**
 * Static entry points for store data. Each call fetches the data store from DataStoreHolder again,
 * so it always reaches the store the holder returns at that moment.
 */
public class DatastoreFacade {

    private static final String TAG = DatastoreFacade.class.getSimpleName();

    /**
     * Clear data store
     */
    public static void clear() {
        DataStoreHolder.getDataStore().StoreListEntity.clear();
    }

    /**
     * Update
     *
     * @param store store
     */
    public static void update(Store store) {
        DataStoreHolder.getDataStore().StoreListEntity.update(store);
    }

    /**
     * Get store
     *
     * @param id ID
     * @return store
     */
    public static Store get(Integer id) {
        return DataStoreHolder.getDataStore().StoreListEntity.getStore(id);
    }

    /**
     * Get last updated
     *
     * @return last updated
     */
    public static Long getLastUpdated() {
        // Read from AppSettings rather than the table. It is null after clear() and before any
        // store carrying a timestamp is saved.
        return AppSettings.getStoresLastUpdated();
    }

    /**
     * Get store list
     *
     * @param latitude  latitude
     * @param longitude longitude
     * @param radius    radius in meters
     * @return store list
     */
    public static List<Store> getStoreList(double latitude, double longitude, int radius) {
        // Only stores within radius meters of the point are returned, each copied into a new
        // Store.
        return DataStoreHolder.getDataStore().StoreListEntity.getStoreList(latitude, longitude, radius);
    }

    /**
     * Get store list
     *
     * @param callback  callback
     * @param latitude  latitude
     * @param longitude longitude
     * @param radius    radius in meters
     */
    public static void getStoreList(OnItemFetchCallback<StoreProxy> callback, double latitude, double longitude, int radius) {
        // The callback receives one reused proxy that moves with the cursor, so items must not be
        // kept after onFetch returns.
        DataStoreHolder.getDataStore().StoreListEntity.getStoreList(callback, latitude, longitude, radius);
    }

    /**
     * Get store list
     *
     * @param callback callback
     */
    public static void getStoreList(OnItemFetchCallback<StoreProxy> callback) {
        DataStore dataStore = DataStoreHolder.getDataStore();
        dataStore.StoreListEntity.getStoreList(callback);
    }

    /**
     * Update
     *
     * @param stores list to add or replace
     */
    public static void updateList(List<Store> stores) {
        // A null or empty list skips the data store lookup entirely.
        if (stores != null && !stores.isEmpty()) {
            DataStoreHolder.getDataStore().StoreListEntity.updateList(stores);
        }
    }
}
