/*
 * Read-only store address. There are no setters or constructor here, so the fields come from
 * outside this class, and each getter returns its field unchanged, possibly null.
 */
package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * A store's postal address.
 */
public class Address {
    /**
     * Four address lines, in order; any of them may be unset.
     */
    private String address1;
    private String address2;
    private String address3;
    private String address4;
    private String city;
    private String state;
    private String zip;

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAddress4() {
        return address4;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }
}
