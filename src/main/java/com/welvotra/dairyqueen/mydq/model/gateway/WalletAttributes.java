/*
 * Card holder, expiry and billing address of a credit card wallet, all kept as strings with no
 * parsing or checks. Most fields have a setter, but cardName, autoReload and country have only
 * getters. Code holding this object can therefore change the holder, expiry and billing address
 * but not those three. Every field reads as null until set.
 */
package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * A credit card wallet's holder, expiry and billing address, all as strings.
 */
public class WalletAttributes {
    private String cardName;
    private String firstName;
    private String lastName;
    /**
     * Month and year are text, so comparing or ordering expiry dates needs parsing first; no
     * format is enforced here.
     */
    private String expMonth;
    private String expYear;
    /**
     * Kept as a string rather than a boolean; this class gives its value no meaning.
     */
    private String autoReload;
    /**
     * Two billing address lines, each possibly null.
     */
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String country;

    public String getCardName() {
        return cardName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public String getAutoReload() {
        return autoReload;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }
}
