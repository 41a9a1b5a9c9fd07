/*
 * Keeps one lazily created DataStore bound to the application context. close releases it and
 * clears the slot, so the next getDataStore opens a fresh one.
 */
package com.welvotra.dairyqueen.mydq.datastore;

import com.dradelio.libdroid.core.AppContextHolder;

public class DataStoreHolder {
    private static DataStore dataStore;

    public static DataStore getDataStore() {
        if (dataStore == null) {
            dataStore = new DataStore(AppContextHolder.getAppContext());
        }

        return dataStore;
    }

    public static void close() {
        if (dataStore != null) {
            dataStore.close();
        }

        dataStore = null;
    }
}
