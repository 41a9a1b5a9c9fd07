package com.welvotra.dairyqueen.mydq.serverfacade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.monitor.KouponMediaMonitor;
import com.welvotra.dairyqueen.mydq.tools.AsyncTaskHelper;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.debug.D;
import com.dradelio.libdroid.tools.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This utility class provide an easy to use access to the Google Cloud Messaging
 */
public class PushNotificationFacade {

    private static final String TAG = "PushNotificationFacade";

    /**
     * Registers with the cloud messaging service only when no valid stored id exists; otherwise it
     * only resends a changed id to the servers.
     */
    public static void register() {

        Context appContext = AppContextHolder.getAppContext();

        D.ASSERT(appContext != null);

        // Without an application context no preferences can be read, so nothing is registered or
        // sent.
        if (appContext == null) {
            return;
        }

        // try to get registered registration id
        String regid = getRegistrationId(appContext);

        if (StringUtils.isEmpty(regid)) {
            // registration id is empty when it was never stored, the app version changed or the sender ids changed

            Log.d(TAG, "registration id is empty! Try to register");
            // The old registration is dropped first only when an id is stored for a different set
            // of sender ids. Nothing is stored or sent here; that happens after the background
            // call returns a new id.
            register(appContext, getSenderIds(appContext), shouldUnregister(appContext));

        } else {

            // first of all we should check whether registration Id was changed,
            // and if yes, we should send it to server
            String oldDeviceNotificationToken = AppSettings.getDeviceNotificationToken();
            // The stored token may be null on first use; equals then returns false, so the id is
            // sent.
            if (!regid.equals(oldDeviceNotificationToken)) {

                Log.d(TAG, "update device notification old:" + AppSettings.getDeviceNotificationToken() + " new: " + regid);

                // update registration
                PreferencesUpdater.create(UserSettings.getToken())
                        .setDeviceNotificationToken(regid)
                        .update();

                // The local copy is saved after the update is issued, so the next call finds equal
                // ids and sends nothing.
                AppSettings.setDeviceNotificationToken(regid);

                // The old token is passed so the messaging server can replace it. The null
                // callback means the result is ignored.
                RetailMessagingFacade.registerDeviceToken(UserSettings.getMessagingToken(), oldDeviceNotificationToken, regid, null);
            }
        }
    }

    /**
     * get all sender ids
     * @param appContext
     * @return list of sender ids
     */
    public static List<String> getSenderIds(Context appContext) {
        // The order of the ids matters. They are joined with "," in this order and compared with
        // the stored "senderIds" value. Reordering or changing a resource makes the stored id
        // count as invalid, which forces a new registration with an unregister first.
        List<String> messagingSenderIds = new ArrayList<String>();

        // 1 - add google cloud project id for dairy queen messaging service
        String gcmProjectId = appContext.getResources().getString(R.string.messaging_v2_gcm_project_id);
        if (!StringUtils.isEmpty(gcmProjectId)) {
            messagingSenderIds.add(gcmProjectId);
        }

        // 2 - add google cloud project id for koupon media
        gcmProjectId = appContext.getResources().getString(R.string.km_gcm_project_id);
        // The second id is always added, so the list has one or two entries.
        messagingSenderIds.add(gcmProjectId);

        return messagingSenderIds;
    }

    /**
     * return true if we should unregister from the cloud messaging
     * @param appContext
     * @return true if a registration exists for other sender ids
     */
    public static boolean shouldUnregister(Context appContext){
        // Unlike getRegistrationId this ignores the app version. After an upgrade with unchanged
        // sender ids it returns false, and registration runs without unregistering.
        boolean shouldUnregister = false;

        final SharedPreferences prefs = getGCMPreferences(appContext);
        String registrationId = prefs.getString("registration_id", "");
        String gcmProjectId = StringUtils.explode(getSenderIds(appContext), ",");

        // Check if the sender ids were changed since the existing registration
        if (!registrationId.isEmpty()) {
            String oldGcmId = prefs.getString("senderIds", "");
            if (!oldGcmId.equals(gcmProjectId)) {
                // id of the google cloud project was changed

                shouldUnregister = true;
            }
        }

        return shouldUnregister;
    }
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration ID is not set and we need to execute registration again
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getRegistrationId(Context context) {
        // The keys "registration_id", "appVersion" and "senderIds" must match those written in
        // storeRegistrationId.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        String gcmProjectId = StringUtils.explode(getSenderIds(context), ",");

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // The default never equals a real versionCode, because Android version codes are
            // positive. A missing version therefore forces a new registration.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                // app was upgraded

                registrationId = "";
            } else {
                String oldGcmId = prefs.getString("senderIds", "");
                if (!oldGcmId.equals(gcmProjectId)) {
                    // id of the google cloud project was changed

                    registrationId = "";
                }
            }
        }

        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after the package, so every key here shares that file with
        // any other code using the same name.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found. An unchecked exception is thrown so
            // callers need no checked handling.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private static void register(final Context context, final List<String> senderIds, final boolean shouldUnregister) {

        // If no messaging instance is available, registration is skipped and the next register()
        // call tries again.
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        if (gcm == null) {
            // no instance of the google cloud messaging available
            return;
        }

        // get a new gcm registration id
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = null;
                try {
                    // If unregister throws, register is never reached and null is returned. The
                    // old stored id stays, so the next call retries both steps.
                    if (shouldUnregister) {
                        Log.d(TAG, "shouldUnregister");
                        gcm.unregister();
                    }

                    Log.d(TAG, "call register");

                    // The same senderIds list is stored after success, so the stored ids always
                    // match those used for this registration.
                    String regid = gcm.register(senderIds.toArray(new String[senderIds.size()]));

                    Log.d(TAG, "Got registrationId: " + regid);

                    msg = regid;
                } catch (IOException ex) {

                    Log.d(TAG, "Unable to register to GCM", ex);

                }
                // This returns null on an IOException. onPostExecute then stores nothing, so a
                // later register() retries.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                // This runs on the main thread after doInBackground. An empty or null id leaves
                // all stored state unchanged.
                if (!StringUtils.isEmpty(msg)) {
                    // The old token is read before it is overwritten below, so the server can
                    // replace it.
                    String oldDeviceNotificationToken = AppSettings.getDeviceNotificationToken();

                    // store a new registration Id
                    // Persist the regID - no need to register again.
                    storeRegistrationId(msg, senderIds);

                    // update registration
                    PreferencesUpdater.create(UserSettings.getToken())
                            .setDeviceNotificationToken(msg)
                            .update();

                    // store a new device token
                    AppSettings.setDeviceNotificationToken(msg);
                    // Subscription happens only after a fresh registration, not when register()
                    // merely resends a changed id.
                    subscribePushNotifications();
                    RetailMessagingFacade.registerDeviceToken(UserSettings.getMessagingToken(), oldDeviceNotificationToken, msg, null);
                }
            }
        };

        AsyncTaskHelper.execute(task, new Void[0]);

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     * @param senderIds sender ids used for the registration
     */
    private static void storeRegistrationId(String regId, List<String> senderIds) {
        // Without a context nothing is persisted, so the next register() call registers again.
        Context appContext = AppContextHolder.getAppContext();

        if (appContext == null) {
            return;
        }

        final SharedPreferences prefs = getGCMPreferences(appContext);
        int appVersion = getAppVersion(appContext);
        String gcmId = StringUtils.explode(senderIds, ",");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.putString("senderIds", gcmId);
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }
    private static void subscribePushNotifications(){

        KouponMediaMonitor kmMonitor = ServicesHolder.getKouponMediaMonitor();

        Log.d(TAG, "subscribePushNotifications");

        // With no monitor available the subscription is skipped silently.
        if (kmMonitor != null) {
            kmMonitor.onSubscribePushNotifications();
        }
    }
}
