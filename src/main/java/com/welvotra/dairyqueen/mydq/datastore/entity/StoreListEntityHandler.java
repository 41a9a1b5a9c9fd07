/*
 * Persists stores in the "stores" SQLite table and reads them back by id, all at once, or within a
 * radius of a point. Reads pass each row to a callback through a StoreProxy that views the current
 * cursor row, and the list overload turns those proxies into Store objects. Writes run in
 * transactions and delete archived or hidden stores instead of storing them. They also keep the
 * newest lastUpdated value seen in AppSettings, which clear resets.
 */
package com.welvotra.dairyqueen.mydq.datastore.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.datastore.DatastoreMarshaller;
import com.welvotra.dairyqueen.mydq.datastore.OnItemFetchCallback;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.tools.LatLngTools;
import com.dradelio.libdroid.tools.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreListEntityHandler {

    private static final String TAG = StoreListEntityHandler.class.getSimpleName();

    /**
     * Turns hours, address and features into strings for their text columns; StoreProxy reads them
     * back with its own instance.
     */
    private static final DatastoreMarshaller MARSHALLER = new DatastoreMarshaller();

    private static final String TABLE_NAME = "stores";

    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_LAST_UPDATED = "lastUpdated";

    // Order must match the column indexes read by StoreProxy
    private static final String[] COLUMNS = {
            "id",
            "companyId",

            COLUMN_LONGITUDE,
            COLUMN_LATITUDE,

            "storeHours",
            "address",

            "name",
            "phoneNumber",
            "features",

            COLUMN_LAST_UPDATED,
            "archived",
            "companyCode",
            "geofenceRadius"
    };

    /**
     * Every method asks this helper for a readable or writable database on each call rather than
     * keeping one in a field.
     */
    private final SQLiteOpenHelper helper;

    /**
     * Constructor
     *
     * @param helper helper
     */
    public StoreListEntityHandler(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Clear
     */
    public void clear() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
            // Resetting the stored timestamp to null makes the next update or updateList accept
            // any store's lastUpdated as the newest.
            AppSettings.setStoresLastUpdated((Long) null);
        } finally {
            DbUtils.endTransaction(db);
        }
    }

    /**
     * Get store
     *
     * @param storeId store ID
     * @return store
     */
    public Store getStore(Integer storeId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // storeId must be non-null, since toString is called on it to build the id argument.
        Cursor cursor = db.query(TABLE_NAME,
                COLUMNS,
                "id = ?",
                new String[]{storeId.toString()}, null, null, null);
        Store store;
        // The proxy reads the cursor directly, so the entity is built before the cursor is closed;
        // an id with no row yields null.
        if (cursor.moveToFirst()) {
            store = new StoreProxy(cursor).createEntity();
            cursor.close();
        } else {
            cursor.close();
            store = null;
        }
        return store;
    }

    /**
     * Get store list
     *
     * @param callback  callback
     * @param latitude  latitude
     * @param longitude longitude
     * @param radius    radius in meters
     */
    public void getStoreList(OnItemFetchCallback<StoreProxy> callback, double latitude, double longitude, int radius) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // The bounds narrow the SQL query on the latitude and longitude columns; the distance test
        // below then drops rows in that box that lie farther than radius meters.
        LatLngTools.Bounds bounds = LatLngTools.getBounds(latitude, longitude, radius);
        // Both Location objects are reused for every row and serve only as inputs to distanceTo,
        // so their provider string is left empty.
        Location userLocation = new Location("");
        Location storeLocation = new Location("");
        userLocation.setLatitude(latitude);
        userLocation.setLongitude(longitude);
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, String.format("%s >= ? and %s <= ? and %s >= ? and %s <= ?", COLUMN_LATITUDE, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_LONGITUDE),
                new String[]{Double.toString(bounds.getMinPoint().latitude), Double.toString(bounds.getMaxPoint().latitude), Double.toString(bounds.getMinPoint().longitude), Double.toString(bounds.getMaxPoint().longitude)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            // One proxy serves all rows and reads whichever row the cursor is on, so a callback
            // must copy what it needs during onFetch; the proxy is unusable once the cursor is
            // closed.
            StoreProxy key = new StoreProxy(cursor);
            while (!cursor.isAfterLast()) {
                storeLocation.setLatitude(key.getLatitude());
                storeLocation.setLongitude(key.getLongitude());
                // With radius 500, a row 480 m away is passed on and one 620 m away is skipped,
                // even if both passed the box query.
                if (userLocation.distanceTo(storeLocation) <= radius) {
                    callback.onFetch(key);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Get store list
     *
     * @param latitude  latitude
     * @param longitude longitude
     * @param radius    radius
     * @return store list
     */
    public List<Store> getStoreList(double latitude, double longitude, int radius) {
        // Each proxy becomes a Store inside onFetch, while the cursor still sits on that row.
        final List<Store> storeList = new ArrayList<>();
        OnItemFetchCallback<StoreProxy> callback = new OnItemFetchCallback<StoreProxy>() {
            @Override
            public void onFetch(StoreProxy item) {
                storeList.add(item.createEntity());
            }
        };
        getStoreList(callback, latitude, longitude, radius);
        return storeList;
    }

    /**
     * Get store list
     *
     * @param callback callback
     */
    public void getStoreList(OnItemFetchCallback<StoreProxy> callback) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // No filter or ordering: every row reaches the callback, in whatever order SQLite returns
        // them.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            StoreProxy key = new StoreProxy(cursor);
            while (!cursor.isAfterLast()) {
                callback.onFetch(key);
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Remove store
     *
     * @param store store
     */
    public void remove(Store store) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // store must be non-null; the lastUpdated value in AppSettings is left unchanged.
            db.delete(TABLE_NAME, "id = ?", new String[]{Integer.toString(store.getId())});
            db.setTransactionSuccessful();
        } finally {
            DbUtils.endTransaction(db);
        }
    }

    /**
     * Add or replace store
     *
     * @param store store
     */
    public void update(Store store) {
        if (store != null) {
            ContentValues contentValues = getContentValues(store);
            SQLiteDatabase db = helper.getWritableDatabase();
            // Read before writing so the comparison below uses the value held before this store.
            Long currentLastUpdated = AppSettings.getStoresLastUpdated();
            db.beginTransaction();
            try {
                // Archived or hidden stores are removed instead of written, so readers never see
                // them; replace writes the row, overwriting any row it conflicts with.
                if (isDisabled(store)) {
                    db.delete(TABLE_NAME, "id = ?", new String[]{Integer.toString(store.getId())});
                } else {
                    db.replace(TABLE_NAME, null, contentValues);
                }
                db.setTransactionSuccessful();
                // The timestamp only moves forward. With 100 stored, a store at 150 sets it to 150
                // and one at 90 leaves it. When nothing is stored yet, the store's value is taken
                // even if it is null. Deleted stores count too.
                if (currentLastUpdated == null ||
                        (store.getLastUpdated() != null && currentLastUpdated < store.getLastUpdated())) {
                    AppSettings.setStoresLastUpdated(store.getLastUpdated());
                }
            } finally {
                DbUtils.endTransaction(db);
            }
        }
    }

    /**
     * Add or replace store list
     *
     * @param storeList store list
     */
    public void updateList(List<Store> storeList) {
        if (storeList != null && !storeList.isEmpty()) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // The entry value is kept so the setting is written only if the loop changed it.
            Long lastUpdated = AppSettings.getStoresLastUpdated();
            Long currentLastUpdated = lastUpdated;
            db.beginTransaction();
            try {
                for (Store store : storeList) {
                    if (store != null) {
                        if (isDisabled(store)) {
                            db.delete(TABLE_NAME, "id = ?", new String[]{Integer.toString(store.getId())});
                        } else {
                            db.replace(TABLE_NAME, null, getContentValues(store));
                        }
                        // Tracks the largest value across the list: starting from 100, stores at
                        // 120, 90 and 150 leave 150. Null entries are skipped entirely, while
                        // deleted stores still count.
                        if (currentLastUpdated == null ||
                                (store.getLastUpdated() != null && currentLastUpdated < store.getLastUpdated())) {
                            currentLastUpdated = store.getLastUpdated();
                        }
                    }
                }
                db.setTransactionSuccessful();
                // The setting is written once after the loop, and only when the result is non-null
                // and differs from the entry value.
                if (currentLastUpdated != null && !currentLastUpdated.equals(lastUpdated)) {
                    AppSettings.setStoresLastUpdated(currentLastUpdated);
                }
            } finally {
                DbUtils.endTransaction(db);
            }
        }
    }

    /**
     * Get content values
     *
     * @param store store
     * @return content values
     */
    private ContentValues getContentValues(Store store) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", store.getId());
        contentValues.put("companyId", store.getCompanyId());
        contentValues.put(COLUMN_LONGITUDE, store.getLongitude());
        contentValues.put(COLUMN_LATITUDE, store.getLatitude());
        // Hours, address and features are stored as marshalled strings; StoreProxy reads an empty
        // or null string back as null.
        contentValues.put("storeHours", MARSHALLER.marshall(store.getStoreHours()));
        contentValues.put("address", MARSHALLER.marshall(store.getAddress()));
        contentValues.put("name", store.getName());
        contentValues.put("phoneNumber", store.getPhoneNumber());
        contentValues.put("features", MARSHALLER.marshall(store.getFeatures()));
        contentValues.put(COLUMN_LAST_UPDATED, store.getLastUpdated());
        contentValues.put("companyCode", store.getCompanyCode());
        contentValues.put("geofenceRadius", store.getGeofenceRadius());
        // Stored as 1 only for TRUE; null and false both become 0, which StoreProxy reads back as
        // false.
        contentValues.put("archived", store.isArchived() == null ? 0 : store.isArchived() ? 1 : 0);
        return contentValues;
    }

    /**
     * Is disabled
     *
     * @param store store
     * @return true if disabled; false otherwise
     */
    private boolean isDisabled(Store store) {
        // A null store counts as disabled; archived must be exactly TRUE, so a null archived value
        // counts as not archived.
        return store == null || Boolean.TRUE.equals(store.isArchived()) || store.isHidden();
    }
}
