/*
 * Exposes one row of a store-table cursor as typed values and builds a Store from it. Each getter
 * reads the cursor's current row by a fixed column index that follows the COLUMNS order in
 * StoreListEntityHandler. A getter therefore returns different values as the cursor moves, and
 * cannot be used after the cursor is closed. The hours, address and features columns hold
 * marshalled text, which is turned back into objects.
 */
package com.welvotra.dairyqueen.mydq.datastore.entity;

import android.database.Cursor;

import com.welvotra.dairyqueen.mydq.datastore.DatastoreMarshaller;
import com.welvotra.dairyqueen.mydq.model.gateway.Address;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.List;

public class StoreProxy {

    private static final DatastoreMarshaller MARSHALLER = new DatastoreMarshaller();

    /**
     * Not owned here: the caller positions the cursor and closes it.
     */
    private final Cursor cursor;

    /**
     * Constructor
     *
     * @param cursor cursor positioned on a store row
     */
    public StoreProxy(Cursor cursor) {
        this.cursor = cursor;
    }

    public Integer getId() {
        return cursor.getInt(0);
    }

    public Integer getCompanyId() {
        return cursor.getInt(1);
    }

    public Float getLongitude() {
        return cursor.getFloat(2);
    }

    public Float getLatitude() {
        return cursor.getFloat(3);
    }

    public String getName() {
        return cursor.getString(6);
    }

    public String getPhoneNumber() {
        return cursor.getString(7);
    }

    public Long getLastUpdated() {
        return cursor.getLong(9);
    }

    public Boolean getArchived() {
        // Only a stored 1 means archived; 0 or any other value reads as false.
        return cursor.getInt(10) == 1;
    }

    public String getCompanyCode() {
        return cursor.getString(11);
    }

    public Integer getGeofenceRadius() {
        return cursor.getInt(12);
    }

    /**
     * Get store hours
     *
     * @return store hours
     */
    public List<String> getStoreHours() {
        String data = cursor.getString(4);
        // A null or empty column gives null rather than an empty list; the same rule holds for
        // address and features.
        return !StringUtils.isEmpty(data) ? MARSHALLER.unmarshallArray(data, String[].class) : null;
    }

    /**
     * Get address
     *
     * @return address
     */
    public Address getAddress() {
        String data = cursor.getString(5);
        return !StringUtils.isEmpty(data) ? MARSHALLER.unmarshall(data, Address.class) : null;
    }

    /**
     * Get features
     *
     * @return features
     */
    public List<StoreFeature> getFeatures() {
        String data = cursor.getString(8);
        return !StringUtils.isEmpty(data) ? MARSHALLER.unmarshallArray(data, StoreFeature[].class) : null;
    }


    /**
     * Create entity
     *
     * @return store
     */
    public Store createEntity() {
        // Reads every column of the current row, so call it before the cursor moves on or is
        // closed.
        Store store = new Store();
        store.setId(getId());
        store.setCompanyId(getCompanyId());
        store.setLongitude(getLongitude());
        store.setLatitude(getLatitude());
        store.setName(getName());
        store.setPhoneNumber(getPhoneNumber());
        store.setLastUpdated(getLastUpdated());
        store.setArchived(getArchived());
        store.setCompanyCode(getCompanyCode());
        store.setGeofenceRadius(getGeofenceRadius());
        store.setAddress(getAddress());
        store.setFeatures(getFeatures());
        store.setStoreHours(getStoreHours());
        return store;
    }
}
