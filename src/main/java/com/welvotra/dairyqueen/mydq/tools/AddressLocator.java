package com.welvotra.dairyqueen.mydq.tools;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.dradelio.libdroid.core.AppContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns a ZIP or place name into a US address on a background thread.
 */
public class AddressLocator {

    public interface Callback {
        void onCompletion(Address address);
    }

    private static final String TAG = AddressLocator.class.getSimpleName();
    private static final int MAX_RESULT = 20;
    private static final String COUNTRY = "us";

    /**
     * The callback runs on the UI thread. It gets null when there is no match, no result or an
     * IOException.
     */
    public static void locate(final String zip, final Callback callback) {
        AsyncTask<String, Void, Address> task = new AsyncTask<String, Void, Address>() {
            @Override
            protected Address doInBackground(String... params) {
                // params[0] is the zip passed at the execute call below.
                List<Address> addresses = findUsAddresses(params[0]);
                return addresses.isEmpty() ? null : addresses.get(0);
            }

            @Override
            protected void onPostExecute(Address address) {
                if (callback != null) {
                    callback.onCompletion(address);
                }
            }
        };

        AsyncTaskHelper.execute(task, zip);
    }

    /**
     * The candidates among up to MAX_RESULT geocoder matches whose country code equals COUNTRY,
     * ignoring case, in the geocoder's order; empty when there is none or on an IOException. It
     * blocks, so it is called off the UI thread.
     */
    public static List<Address> findUsAddresses(String name) {
        List<Address> found = new ArrayList<>();
        try {
            Geocoder geoCoder = new Geocoder(AppContextHolder.getAppContext());
            List<Address> results = geoCoder.getFromLocationName(name, MAX_RESULT);
            for (Address address : results != null ? results : new ArrayList<Address>()) {
                if (address != null && COUNTRY.equalsIgnoreCase(address.getCountryCode())) {
                    found.add(address);
                }
            }
            Log.d(TAG, "found: " + found.size() + " for: " + name);
        } catch (IOException e) {
            Log.e(TAG, "geoCoder error ", e);
        }
        return found;
    }

}
