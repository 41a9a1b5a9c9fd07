/*
 * Reads and writes the app's persistent settings in one private SharedPreferences file, with a
 * static getter and setter for each setting under a fixed string key. Every setter passes through
 * one of four typed helpers at the bottom of the class. Each helper removes the key when given
 * null and commits the edit at once, so passing null sends the setting back to its getter's
 * default. Getters supply that default whenever the key is absent. A few keys are built from an
 * argument, such as one ad bucket per image type and favorite-store flags per user id.
 */
package com.welvotra.dairyqueen.mydq;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dradelio.libdroid.core.AppContextHolder;

public class AppSettings {

	/**
	 * Log tag; only getStoresLastUpdated writes a debug line with it.
	 */
	private static final String TAG = AppSettings.class.getSimpleName();

    /**
     * Name of the preferences file holding every key below; renaming it would leave values saved
     * under the old name unreachable.
     */
    private static final String PREFS = "DqCustomerAppSettings";

    /**
     * Looks the preferences up on each call through the application context held by
     * AppContextHolder, so no instance state is kept here; Android caches SharedPreferences per
     * file name, so repeated lookups are cheap.
     */
    private static SharedPreferences getSettings() {
        return AppContextHolder.getAppContext().getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
    }

    public static String getLastUserId() {
        SharedPreferences settings = getSettings();
        // Null both when the id was never stored and after setLastUserId(null) removed the key.
        String value = settings.getString("lastUserId", null);
        return value;
    }

    public static void setLastUserId(String lastUserId) {
        setStringValue("lastUserId", lastUserId);
    }

    public static Boolean getVibrateAtCheckIn() {
        SharedPreferences settings = getSettings();
        // getBoolean returns a primitive that is boxed here, so the result is never null; an
        // absent key reads as true.
        Boolean value = settings.getBoolean("vibrateAtCheckIn", true);
        return value;
    }

    public static void setVibrateAtCheckIn(Boolean vibrate) {
        setBooleanValue("vibrateAtCheckIn", vibrate);
    }

    public static Boolean getWelcomeTourDisplayed() {
        SharedPreferences settings = getSettings();
        // Absent key reads as false, so the tour counts as not yet shown until
        // setWelcomeTourDisplayed(true) is stored.
        Boolean value = settings.getBoolean("welcomeTourDisplayed", false);
        return value;
    }

    public static void setWelcomeTourDisplayed(Boolean displayed) {
        setBooleanValue("welcomeTourDisplayed", displayed);
    }

    public static Boolean getAutoCheckIn() {
        SharedPreferences settings = getSettings();
        Boolean value = settings.getBoolean("autoCheckIn", true);
        return value;
    }

    public static void setAutoCheckIn(Boolean autoCheckIn) {
        setBooleanValue("autoCheckIn", autoCheckIn);
    }

    public static Boolean getAutoReloadGuideDisplayed() {
        SharedPreferences settings = getSettings();
        Boolean value = settings.getBoolean("autoReloadGuideDisplayed", false);
        return value;
    }

    public static void setAutoReloadGuideDisplayed(
            Boolean autoReloadGuideDisplayed) {
        setBooleanValue("autoReloadGuideDisplayed", autoReloadGuideDisplayed);
    }

    public static Boolean getSavePin() {
        SharedPreferences settings = getSettings();
        Boolean value = settings.getBoolean("savePin", true);
        return value;
    }

    public static void setSavePin(Boolean savePin) {
        setBooleanValue("savePin", savePin);
    }

    public static Boolean getReceiveSMS() {
        SharedPreferences settings = getSettings();
        Boolean value = settings.getBoolean("receiveSMS", true);
        return value;
    }

    public static void setReceiveSMS(Boolean receivePushAdp) {
        setBooleanValue("receiveSMS", receivePushAdp);
    }

    public static void setMessageCenterRedirection(Boolean messageCenterRedirection) {
        setBooleanValue("messageCenterRedirection", messageCenterRedirection);
    }

    public static Boolean getMessageCenterRedirection() {
        SharedPreferences settings = getSettings();
        Boolean value = settings.getBoolean("messageCenterRedirection", false);
        return value;
    }

    public static void setEnvironment(String environment) {
        setStringValue("environment", environment);
    }

    public static String getEnvironment() {
        SharedPreferences settings = getSettings();
        String value = settings.getString("environment", null);
        return value;
    }

    /**
     * Keys are built from the image type, so type "banner" reads "adBucket.banner" and its id
     * lives under "adBucket.banner.Id".
     */
    public static String getAdBucket(String imageType) {
        SharedPreferences settings = getSettings();
        String value = settings.getString("adBucket." + imageType, null);
        return value;
    }

    public static Long getAdBucketId(String imageType) {
        SharedPreferences settings = getSettings();
        // An absent id comes back as -1, not null, unlike the Integer getters further down.
        Long value = settings.getLong("adBucket." + imageType + ".Id", -1);
        return value;
    }

    public static void setAdBucket(String imageType, String adBucket) {
        setStringValue("adBucket." + imageType, adBucket);
    }

    public static void setAdBucketId(String imageType, Long adBucketId) {
        setLongValue("adBucket." + imageType + ".Id", adBucketId);
    }

    public static void setDeviceNotificationToken(String deviceNotificationToken) {
        setStringValue("deviceNotificationToken", deviceNotificationToken);
    }

    public static String getDeviceNotificationToken() {
        SharedPreferences settings = getSettings();
        String value = settings.getString("deviceNotificationToken", null);
        return value;
    }

    public static void setStoresLastUpdated(Long lastUpdated) {
        // Stored as a decimal string rather than a long, so 12345L is saved as "12345"; null
        // removes the key.
        setStringValue("storesLastUpdated",
                lastUpdated == null ? null : lastUpdated.toString());
    }

    public static Long getStoresLastUpdated() {
        SharedPreferences settings = getSettings();
        Long lastUpdated;
        String value = settings.getString("storesLastUpdated", null);
        if (value == null) {
            lastUpdated = null;
        } else {
            // Long.valueOf parses the string written by setStoresLastUpdated; a non-numeric stored
            // value would throw NumberFormatException here.
            lastUpdated = Long.valueOf(value);
        }
		Log.d(TAG, "getStoresLastUpdated " + lastUpdated);
        return lastUpdated;
    }

    public static void setLaunchCount(int launchCount) {
        // The primitive int is boxed before reaching setIntValue, so this setter always stores and
        // never removes the key.
        setIntValue("launchCount", launchCount);
    }

    public static void setAutoTopUpEnabled(Boolean enabled) {
        setBooleanValue("autoTopUpEnabled", enabled);
    }

    public static boolean isAutoTopUpEnabled() {
        SharedPreferences settings = getSettings();
        boolean value = settings.getBoolean("autoTopUpEnabled", false);
        return value;
    }

    /**
     * Returns true if old messages are already migrated.
     */
    public static boolean isOldMessagesMigrated() {
        SharedPreferences settings = getSettings();
        boolean value = settings.getBoolean("oldMessagesMigrated", false);
        return value;
    }

    /**
     * Sets the flag if old messages are already migrated.
     */
    public static void setOldMessagesMigrated(Boolean value) {
        setBooleanValue("oldMessagesMigrated", value);
    }

    public static void setAutoTopUpWalletId(Integer autoTopUpWalletId) {
        setIntValue("autoTopUpWalletId", autoTopUpWalletId);
    }

    public static Integer getAutoTopUpWalletId() {
        SharedPreferences settings = getSettings();
        int value = settings.getInt("autoTopUpWalletId", -1);
        // -1 marks "not set": an absent key returns null, and a stored -1 also reads back as null,
        // so -1 cannot be kept as a real value.
        return value == -1 ? null : value;
    }

    public static void setAutoTopUpFloor(Integer autoTopUpFloor) {
        setIntValue("autoTopUpFloor", autoTopUpFloor);
    }

    public static Integer getAutoTopUpFloor() {
        SharedPreferences settings = getSettings();
        int value = settings.getInt("autoTopUpFloor", -1);
        return value == -1 ? null : value;
    }

    public static void setAutoTopUpAmount(Integer autoTopUpAmount) {
        setIntValue("autoTopUpAmount", autoTopUpAmount);
    }

    public static Integer getAutoTopUpAmount() {
        SharedPreferences settings = getSettings();
        int value = settings.getInt("autoTopUpAmount", -1);
        return value == -1 ? null : value;
    }

    public static Boolean getFavoriteStoreDialogDisplayed(String userId) {
        SharedPreferences settings = getSettings();
        // The key is the prefix followed by the user id, so user "42" reads
        // "favoriteStoreDialogDisplayed42"; String.format turns a null id into the suffix "null".
        // An absent key reads as true.
        Boolean value = settings.getBoolean(String.format("favoriteStoreDialogDisplayed%s", userId), true);
        return value;
    }

    public static void setFavoriteStoreDialogDisplayed(String userId, Boolean displayed) {
        setBooleanValue(String.format("favoriteStoreDialogDisplayed%s", userId), displayed);
    }

    public static Boolean getFavoriteStoreDialogEnabled(String userId) {
        SharedPreferences settings = getSettings();
        // Built per user id in the same way as the displayed flag, also defaulting to true.
        Boolean value = settings.getBoolean(String.format("favoriteStoreDialogEnabled%s", userId), true);
        return value;
    }

    public static void setFavoriteStoreDialogEnabled(String userId, Boolean enabled) {
        setBooleanValue(String.format("favoriteStoreDialogEnabled%s", userId), enabled);
    }

    public static void setAutoConfirmPayments(Boolean autoConfirmPayments) {
        setBooleanValue("autoConfirmPayments", autoConfirmPayments);
    }

    public static Boolean getAutoConfirmPayments() {
        SharedPreferences settings = getSettings();
        Boolean value = settings.getBoolean("autoConfirmPayments", false);
        return value;
    }

    /**
     * Shared pattern of the four typed helpers: a null value removes the key so the matching
     * getter falls back to its default, otherwise the typed value is stored.
     */
    private static void setLongValue(String name, Long value) {
        SharedPreferences.Editor editor = getSettings().edit();
        if (value != null) {
            editor.putLong(name, value);
        } else {
            editor.remove(name);
        }
        // commit writes synchronously on the calling thread before returning, so the value is on
        // disk when the setter returns.
        editor.commit();
    }

    private static void setStringValue(String name, String value) {
        SharedPreferences.Editor editor = getSettings().edit();
        if (value != null) {
            editor.putString(name, value);
        } else {
            editor.remove(name);
        }
        editor.commit();
    }

    private static void setIntValue(String name, Integer value) {
        SharedPreferences.Editor editor = getSettings().edit();
        if (value != null) {
            editor.putInt(name, value);
        } else {
            editor.remove(name);
        }
        editor.commit();
    }

    private static void setBooleanValue(String name, Boolean value) {
        SharedPreferences.Editor editor = getSettings().edit();
        if (value != null) {
            editor.putBoolean(name, value);
        } else {
            editor.remove(name);
        }
        editor.commit();
    }

}
