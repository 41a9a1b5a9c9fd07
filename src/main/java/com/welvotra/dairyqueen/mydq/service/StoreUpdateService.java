/*
 * Keeps the local store datastore in step with the gateway. update() runs doUpdate on a background
 * AsyncTask. On its first run, init picks a page limit from the heap size and, if the saved
 * environment differs from this build's gateway URL, clears the datastore and reloads it from the
 * bundled stores JSON asset. It then fetches stores changed since the datastore's last-updated
 * value page by page, fires "event_stores_updated" if anything was loaded, and calls the callback.
 * The static initialized and storeLimit fields are set and read only inside the synchronized
 * doUpdate.
 */
package com.welvotra.dairyqueen.mydq.service;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.response.GetStoreListResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreFacade;
import com.welvotra.dairyqueen.mydq.tools.AsyncTaskHelper;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.core.CoreSettings;
import com.dradelio.libdroid.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StoreUpdateService {

    private static final String STORES_FILE = "stores/stores.json";

    private static final String TAG = StoreUpdateService.class.getSimpleName();

    private static final int BUFFER_SIZE = 1024;

    /**
     * A max heap below 80,000,000 bytes counts as a low-RAM device.
     */
    private static final long LOW_RAM_SIZE = 80000000L;
    private static final Integer STORE_LIMIT_FOR_LOW_RAM_DEVICES = 2000;
    /**
     * A null limit is passed to StoreFacade.list as is, and it stops the update loop after a
     * single iteration, since that loop only repeats for a non-null limit.
     */
    private static final Integer STORE_LIMIT_FOR_HIGH_RAM_DEVICES = null;

    private static boolean initialized = false;
    private static Integer storeLimit = null;

    /* Initializes local storage. Returns true if the stores were reloaded because the environment changed */
    private static boolean init() {

        boolean result = false;
        String currentEnv = AppSettings.getEnvironment();
        String appEnv = getAppEnvironment();
        if (isLowRamDevice()) {
            storeLimit = STORE_LIMIT_FOR_LOW_RAM_DEVICES;
        } else {
            storeLimit = STORE_LIMIT_FOR_HIGH_RAM_DEVICES;
        }
        initialized = true;

        // A null saved environment, as on first run, also counts as changed. The compared value is
        // the gateway base URL string, so switching between debug and release builds triggers a
        // reload.
        if (currentEnv == null || !currentEnv.equals(appEnv)) {
            result = true;
            // Populate storage from the bundled stores file
            initFromAssets(appEnv);
        }

        return result;
    }

    private static boolean isLowRamDevice() {
        // maxMemory is the heap ceiling for this process, not the device's total RAM.
        return Runtime.getRuntime().maxMemory() < LOW_RAM_SIZE;
    }

    public static void update(final Callback callback) {
        AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                doUpdate(callback);
                return null;
            }
        };
        AsyncTaskHelper.execute(updateTask);
    }

    /**
     * synchronized makes concurrent update() calls run one after another, so init runs at most
     * once and the paging loop never overlaps itself.
     */
    private synchronized static void doUpdate(Callback callback) {

        boolean fire = false;
        if (!initialized) {
            fire = init();
        }
        int updateSize;
        // A page exactly equal to the limit means more may remain. With a limit of 2000 and 4500
        // changed stores, the pages are 2000, 2000, 500 and the loop stops after the third; with
        // 4000 it takes a third call that returns 0.
        do {
            updateSize = doUpdateIteration(storeLimit);
            if (updateSize > 0) {
                fire = true;
            }
        } while (storeLimit != null && storeLimit.equals(updateSize));

        // fire is true if init reloaded from assets or any iteration returned at least one store.
        if (fire) {
            EventBus.fire("event_stores_updated");
        }

        if (callback != null) {
            // completed() runs on the background thread that executed doInBackground.
            callback.completed();
        }
    }

    private static int doUpdateIteration(Integer limit) {

        // lastUpdated is reread each iteration, after the previous page went through
        // DatastoreFacade.updateList.
        Long lastUpdated = DatastoreFacade.getLastUpdated();
        GetStoreListResponse response =
                StoreFacade.list(null, null, null, lastUpdated, limit);
        // A null response, a not-ok response or missing data counts as 0 stores, which ends the
        // paging loop.
        if (response != null && response.isOk() && response.getData() != null) {
            List<Store> stores = response.getData();
            if (stores != null) {
                DatastoreFacade.updateList(stores);
                return stores.size();
            }
        }
        return 0;
    }

    private static String getAppEnvironment() {
        return CoreSettings.debug() ?
                AppContextHolder.getAppContext().getString(R.string.gateway_baseUrl_debug) :
                AppContextHolder.getAppContext().getString(R.string.gateway_baseUrl_release);
    }

    private static void initFromAssets(String env) {
        // The environment is saved and the datastore cleared even when the asset yields no stores,
        // leaving it empty until the network pages fill it.
        AppSettings.setEnvironment(env);
        DatastoreFacade.clear();
        List<Store> stores = getListFromAssets();
        if (stores != null && !stores.isEmpty()) {
            DatastoreFacade.updateList(stores);
        }
    }

    private static List<Store> getListFromAssets() {
        AssetManager assetManager = AppContextHolder.getAppContext().getResources()
                .getAssets();
        InputStream inputStream = null;
        List<Store> result = null;
        try {
            StringBuilder buf = new StringBuilder();
            char[] cbuf = new char[BUFFER_SIZE];
            inputStream = assetManager.open(STORES_FILE);
            // The whole file is read into buf in chunks of up to 1024 chars, using the platform
            // default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            int isize;
            while ((isize = in.read(cbuf)) != -1) {
                buf.append(cbuf, 0, isize);
            }
            GetStoreListResponse response = ResponseParser.parseResponse(buf.toString(), GetStoreListResponse.class);
            if (response != null && response.isOk()) {
                result = response.getData();
            }
        } catch (IOException e) {
            // On an IOException the error is logged and null is returned, so initFromAssets loads
            // nothing.
            Log.e(TAG, "Cannot open stores.json from assets", e);
        } finally {
            // Errors while closing the stream are ignored so they cannot replace the result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * Notified once per update() call after the update and any event firing finish, whether or not
     * stores changed.
     */
    public interface Callback {
        public void completed();
    }
}
