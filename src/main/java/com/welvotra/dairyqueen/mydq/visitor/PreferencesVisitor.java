/*
 * Copies server preferences into UserSettings and AppSettings. Along the way it starts an
 * asynchronous fetch of the favorite store when its id changes, evicts the cached profile image
 * and reconciles the keep-signed-in flag with the server. It then fires
 * "event_preferences_updated". A null argument changes nothing and fires no event.
 */
package com.welvotra.dairyqueen.mydq.visitor;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.model.gateway.PreferencesData;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GetStoreResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreFacade;
import com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.tools.StringUtils;

/**
 * Updates local preferences from parsed data.
 *
 */
public class PreferencesVisitor {
    /**
     * Updates local preferences from parsed data.
     * @param preferences
     */
    public static void updatePreferences(PreferencesData preferences) {
        if (preferences != null) {
            if (preferences.getFavoriteStoreId() != null) {
                // Fetches only when the stored id is missing or differs from the string form of
                // the new id. With stored "12", new id 12 skips the fetch and new id 15 triggers
                // it.
                if ((UserSettings.getFavoriteStoreId() == null) ||
                    (UserSettings.getFavoriteStoreId() != null) &&
                            (UserSettings.getFavoriteStoreId().equals(preferences.getFavoriteStoreId().toString()) == false)) {
                    getFavoriteStore(preferences.getFavoriteStoreId());

                }
                // The id is stored at once, before the asynchronous fetch returns. The comparison
                // above relies on this same toString form.
                UserSettings.setFavoriteStoreId(preferences.getFavoriteStoreId().toString());
            }
            // The URL is stored even when it is null or empty; only a non-empty URL is evicted
            // from the image cache.
            UserSettings.setProfileImageUrl(preferences.getProfileImageUrl());
            // Force refresh.
            if (StringUtils.isEmpty(preferences.getProfileImageUrl()) == false) {
                AsyncImageLoader.evict(preferences.getProfileImageUrl());
            }
            AppSettings.setAutoCheckIn(preferences.isAutoCheckIn());
            AppSettings.setVibrateAtCheckIn(preferences.isVibrateOnCheckIn());
            AppSettings.setReceiveSMS(preferences.isReceiveSms());
            // When the server sends the flag, the local setting follows it. When the server omits
            // it, the local value is pushed back to the server instead.
            if (preferences.getKeepMeSignedIn() != null) {
                AppSettings.setSavePin(preferences.getKeepMeSignedIn());
            }
            else {
                updateKeepMeSignedIn(AppSettings.getSavePin());
            }
            // Check if user chose to "keep me signed in".
            if (AppSettings.getSavePin() == false) {
                // If not, remove password, just in case it was saved.
                UserSettings.setPassword(null);
            }
            // The auto top-up and payment values are copied as given, with no checks.
            AppSettings.setAutoTopUpEnabled(preferences.getAutoTopUpEnabled());
            AppSettings.setAutoTopUpWalletId(preferences.getAutoTopUpWalletId());
            AppSettings.setAutoTopUpFloor(preferences.getAutoTopUpFloor());
            AppSettings.setAutoTopUpAmount(preferences.getAutoTopUpAmount());
            AppSettings.setAutoConfirmPayments(preferences.getAutoConfirmPayments());
            AppSettings.setDeviceNotificationToken(preferences.getDeviceNotificationToken());

            // Fired after every setting is written so listeners read the new values. The favorite
            // store fetch may still be pending at this point.
            EventBus.fire("event_preferences_updated");
        }
    }

    /**
     * A null local value sends nothing. Otherwise an updater built with the current user token
     * sends only this flag.
     */
    private static void updateKeepMeSignedIn(Boolean keepMeSignedIn) {
        if (keepMeSignedIn != null) {
            PreferencesUpdater preferencesUpdater = PreferencesUpdater.create(UserSettings.getToken());
            preferencesUpdater.setKeepMeSignedIn(keepMeSignedIn).update();
        }
    }

    /**
     * The store object is written only for a non-null, ok response. On failure the id already
     * points to the new store while the stored store object stays as it was.
     */
    private static void getFavoriteStore(Integer favoriteStoreId) {
        StoreFacade.get(favoriteStoreId.toString(), new DqOperationCallback<GetStoreResponse>() {
            @Override
            protected void onResponse(GetStoreResponse response) {
                if ((response != null) && response.isOk()) {
                    UserSettings.setFavoriteStore(response.getData());
                }
            }
        });
    }
}
