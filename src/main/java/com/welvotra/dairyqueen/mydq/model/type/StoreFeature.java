/*
 * Amenities a store can offer, such as a drive-thru or wifi.
 */
package com.welvotra.dairyqueen.mydq.model.type;

public enum  StoreFeature {
    Breakfast,
    DriveThru,
    GiftCards,
    MobilePayment,
    OpenLate,
    OutdoorSeating,
    Playground,
    Wifi
}
