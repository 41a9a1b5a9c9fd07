/*
 * Builds display data for a Store: a two-part address string, a distance from the device's last
 * known location, and checks on whether a store-specific offer matches the checked-in or favorite
 * store. The distance path runs from getFormattedDistance through getStorePosition and
 * getDistanceInMiles to getDistanceInMeters. A result of -1 there, meaning no known location, ends
 * up as an empty string.
 */
package com.welvotra.dairyqueen.mydq.visitor;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.OfferType;
import com.welvotra.dairyqueen.mydq.tools.LocationTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Arrays;

/**
 * Helper class for store-related queries.
 *
 */
public class StoreVisitor {

    /**
     * For lines A1 and A2, city C, state S and zip 123456789, the builder holds "A1 A2\n\nC, S,
     * 12345" and fixAddress returns "A1 A2\nC, S, 12345". With no address lines the result is "C,
     * S, 12345". A null store or null address gives an empty string.
     */
    public static String getStoreAddress(Store store) {
        StringBuilder storeAddress = new StringBuilder();

        if ((store != null) && (store.getAddress() != null)) {
            // Each part becomes non-null and trimmed, so the isEmpty checks below skip parts that
            // are blank.
            String address1 = StringUtils.emptyIfNull(store.getAddress().getAddress1()).trim();
            String address2 = StringUtils.emptyIfNull(store.getAddress().getAddress2()).trim();
            String address3 = StringUtils.emptyIfNull(store.getAddress().getAddress3()).trim();
            String address4 = StringUtils.emptyIfNull(store.getAddress().getAddress4()).trim();
            String city = StringUtils.emptyIfNull(store.getAddress().getCity()).trim();
            String state = StringUtils.emptyIfNull(store.getAddress().getState()).trim();
            // trimZipToFiveDigits returns null for an empty zip, and emptyIfNull turns that back
            // into an empty string.
            String zip = StringUtils.emptyIfNull(trimZipToFiveDigits(store.getAddress().getZip())).trim();

            // The ordering of the final address should be:
            // address1 address2 address3 address4
            // city, state, zip

            for (String addressLine : Arrays.asList(address1, address2, address3, address4)) {
                // Skipping empty lines keeps separating spaces only between lines that are
                // present.
                if (!addressLine.isEmpty()) {
                    // We have a line to add, so we need to add a space if this is one of the next lines.
                    if (storeAddress.length() > 0) {
                        storeAddress.append(" ");
                    }
                    storeAddress.append(addressLine);
                }
            }
            // Now we know there is a line feed because we must have had an address line.
            // Handle the case in which there wasn't, but there is something for the city.
            String delimiter = storeAddress.length() > 0 ? "\n" : "";
            // The delimiter is appended here. When address lines exist, it adds a second break before
            // the city, which fixAddress collapses to one.
            storeAddress.append(delimiter);

            // The delimiter becomes ", " after the first part that is present, so commas appear
            // only between present parts. For example, state S alone after address lines ends as
            // "\n\nS".
            if (!city.isEmpty()) {
                storeAddress.append(delimiter).append(city);
                delimiter = ", ";
            }
            if (!state.isEmpty()) {
                storeAddress.append(delimiter).append(state);
                delimiter = ", ";
            }
            if (!zip.isEmpty()) {
                storeAddress.append(delimiter).append(zip);
            }
        }

        String formattedAddress = fixAddress(storeAddress.toString());
        return formattedAddress;
    }

    // Replace multi-lines
    // Replace multi-spaces
    // Replace multi-commas
    // Trim whitespace and commas from the end
    private static String fixAddress(String original) {
        // The order matters. Repeated newlines, spaces and commas are collapsed first, then commas
        // and spaces before a newline are dropped, then trailing commas and whitespace, including
        // a trailing newline, are cut.
        String result = original.replaceAll("\n{2,}", "\n");
        result = result.replaceAll(" {2,}", " ");
        result = result.replaceAll(",{2,}", ",");
        result = result.replaceAll("[, ]+\n", "\n");
        result = result.replaceAll("[,\\s]+$", "");
        return result;
    }

    /**
     * Trims the zip code to the first 5 digits; an empty zip code becomes null.
     * @param zipString
     * @return
     */
    private static String trimZipToFiveDigits(String zipString) {
        // "12345-6789" becomes "12345". "1234" and "ABCDEFG" come back unchanged, because the cut
        // needs more than five characters whose first five are digits.
        if (StringUtils.isEmpty(zipString)) {
            zipString = null;
        }
        else if (!StringUtils.isEmpty(zipString) && zipString.length() > 5 && zipString.substring(0, 5).matches("[0-9]+")) {
            zipString = zipString.substring(0, 5);
        }
        return zipString;
    }

    /**
     * Below 100 miles and below 1000 miles use different strings, both passing miles. Anything
     * larger passes thousands of miles, so 2500 miles is passed as 2.5. A null store or no known
     * location gives "".
     */
    public static String getFormattedDistance(Store store) {
        LatLng storePosition = getStorePosition(store);
        if (storePosition != null) {
            double distanceInMiles = getDistanceInMiles(storePosition);
            if (distanceInMiles >= 0) {
                if (distanceInMiles < 100) {
                    return getString(R.string.storeLocator_someMiles, distanceInMiles);
                }
                else if (distanceInMiles < 1000) {
                    return getString(R.string.storeLocator_milesH, distanceInMiles);
                }
                else {
                    return getString(R.string.storeLocator_milesK, distanceInMiles / 1000);
                }
            }
        }
        return "";
    }

    /**
     * Uses the application context, so it works without an activity; params fill the resource's
     * format arguments.
     */
    private static String getString(int id, Object... params) {
        return AppContextHolder.getAppContext().getString(id, params);
    }

    /**
     * The store must be non-null because it is dereferenced directly. The result is -1 when the
     * device has no known location.
     */
    public static double getDistanceInMiles(Store store) {
        double distanceInMeters = getDistanceInMeters(store.getLatitude(), store.getLongitude());

        // Meters per mile
        return distanceInMeters >= 0 ? distanceInMeters / 1609.3399658203125 : -1;
    }

    private static double getDistanceInMiles(LatLng latLng) {
        double distanceInMeters = getDistanceInMeters(latLng.latitude, latLng.longitude);

        return distanceInMeters >= 0 ? distanceInMeters / 1609.3399658203125 : -1;
    }

    private static LatLng getStorePosition(Store store) {
        return store != null ? new LatLng(store.getLatitude(), store.getLongitude()) : null;
    }

    /**
     * Returns the straight-line distance in meters from distanceTo, or -1 when LocationTools has
     * no last known location.
     */
    private static double getDistanceInMeters(double latitude, double longitude) {
        double result = -1;
        Location myLocation = LocationTools.getLastKnownLocation(AppContextHolder.getAppContext());
        Location storeLocation = new Location("");
        storeLocation.setLatitude(latitude);
        storeLocation.setLongitude(longitude);
        if (myLocation != null) {
            result = storeLocation.distanceTo(myLocation);   //meters
        }
        return result;
    }

    public static boolean isCheckedInStoreSpecificOffer(Offer offer) {
        boolean result = false;
        String checkedInStoreId = UserSettings.getCheckInStoreId();
        // The checked-in id is parsed as an integer, so a non-numeric id throws
        // NumberFormatException; the store must also be in the local datastore.
        Store store = checkedInStoreId == null ? null : DatastoreFacade.get(Integer.parseInt(checkedInStoreId));

        // True only for a StoreSpecific offer whose company code equals the checked-in store's.
        // The offer must be non-null.
        if (checkedInStoreId != null && store != null
                && offer.getOfferType() == OfferType.StoreSpecific
                && offer.getValidAtCompanyCode() != null) {
            result = offer.getValidAtCompanyCode().equals(store.getCompanyCode());
        }

        return result;
    }

    public static boolean isFavoriteStoreSpecificOffer(Offer offer) {
        // Reads the favorite store object that PreferencesVisitor saves after its asynchronous
        // fetch, so this can be false until that fetch finishes.
        Store store = UserSettings.getFavoriteStore();
        return offer.getOfferType() == OfferType.StoreSpecific && store != null
                && offer.getValidAtCompanyCode() != null
                && offer.getValidAtCompanyCode().equals(store.getCompanyCode());
    }
}
