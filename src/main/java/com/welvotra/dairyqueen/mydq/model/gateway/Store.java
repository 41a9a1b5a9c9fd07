/*
 * Mutable store record. Most fields are boxed types or objects with a getter and setter pair, so a
 * field that was never set reads as null rather than zero or false. Only hidden is a primitive,
 * and it has a getter but no setter. Lists and the address are stored and returned as the same
 * objects, so a change a caller makes to a returned one shows up in this store.
 */
package com.welvotra.dairyqueen.mydq.model.gateway;

import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;

import java.util.List;

/**
 * A store as the gateway lists it, also kept in the local store table.
 */
public class Store {
    private Integer id;
    private Integer companyId;
    /**
     * Boxed Floats, so an unset coordinate reads as null, not 0.
     */
    private Float longitude;
    private Float latitude;
    /**
     * One entry per day, e.g. "Mon 10:00-22:00".
     */
    private List<String> storeHours;
    private Address address;
    private String name;
    private String phoneNumber;
    private List<StoreFeature> features;
    /**
     * Milliseconds since the epoch.
     */
    private Long lastUpdated;
    /**
     * Boxed, unlike hidden, so archived can be true, false or null when unset.
     */
    private Boolean archived;
    /**
     * Primitive, so a reply that leaves it out reads as false.
     */
    private boolean hidden;
    private String companyCode;
    private Integer geofenceRadius;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public List<String> getStoreHours() {
        return storeHours;
    }

    public void setStoreHours(List<String> storeHours) {
        this.storeHours = storeHours;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<StoreFeature> getFeatures() {
        return features;
    }

    public void setFeatures(List<StoreFeature> features) {
        this.features = features;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Returns the Boolean as stored; using a null result in an if or with ! unboxes it and throws
     * NullPointerException.
     */
    public Boolean isArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    /**
     * There is no setter for hidden, so callers can read it but not change it.
     */
    public boolean isHidden() {
        return hidden;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public Integer getGeofenceRadius() {
        return geofenceRadius;
    }

    public void setGeofenceRadius(Integer geofenceRadius) {
        this.geofenceRadius = geofenceRadius;
    }
}
