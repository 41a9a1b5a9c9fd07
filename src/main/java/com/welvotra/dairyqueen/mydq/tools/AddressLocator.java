package com.welvotra.dairyqueen.mydq.tools;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.dradelio.libdroid.core.AppContextHolder;

import java.io.IOException;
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
                try {
                    Geocoder geoCoder = new Geocoder(AppContextHolder.getAppContext());

                    // params[0] is the zip passed at the execute call below. Up to MAX_RESULT
                    // candidates are asked for.
                    List<Address> addresses = geoCoder.getFromLocationName(params[0], AddressLocator.MAX_RESULT);
                    if (addresses.size() > 0) {
                        Log.d(TAG, "found: " + addresses.size());
                        // Returns the first candidate whose country code equals COUNTRY, ignoring
                        // case. Later US matches are ignored.
                        for (Address address : addresses) {
                            if (address != null) {
                                    if (address.getCountryCode() != null) {
                                        if (address.getCountryCode().equalsIgnoreCase(COUNTRY)) {
                                        return address;
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "no addresses found for: " + zip);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "geoCoder error ", e);
                }
                return null;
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

}
