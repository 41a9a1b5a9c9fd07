/*
 * Static accessors for the app's persisted login and user state, kept in the private
 * SharedPreferences file named "UserSettings". Plain strings and flags are stored directly. User,
 * CheckIn, StoreTransaction and Store objects are stored as JSON through one shared
 * UserSettingsMarshaller, and they read back as null when absent or unparsable. Every setter opens
 * its own editor and commits synchronously. A setter removes its key when given null, and for some
 * keys also when given an empty string. Login state is inferred from the token alone.
 */
package com.welvotra.dairyqueen.mydq.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.welvotra.dairyqueen.mydq.model.gateway.CheckIn;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;
import com.welvotra.dairyqueen.mydq.model.gateway.User;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.tools.StringUtils;

public class UserSettings {

    private static final String PREFS = "UserSettings";
    
    /**
     * One Gson-backed marshaller serves every object-valued key, so its Date handling decides how
     * stored dates look.
     */
    private static final UserSettingsMarshaller marshaller = new UserSettingsMarshaller();
    
    /**
     * Looked up on every call through the application context from AppContextHolder.
     */
    private static SharedPreferences getSettings() {
        return AppContextHolder.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    
    /**
     * Removes every key in the file, including token, user and password, so isLoggedIn reports
     * false afterwards.
     */
    public static void clear() {
        final Editor editor = getSettings().edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * Returns an empty string, not null, when no token is stored.
     */
    public static String getToken() {
        return getSettings().getString("token", "");
    }
    
    /**
     * Null and empty tokens both delete the key, which makes isLoggedIn false.
     */
    public static void setToken(final String token) {
        final Editor editor = getSettings().edit();
        if (StringUtils.isEmpty(token)) {
            editor.remove("token");
        } else {
            editor.putString("token", token);
        }
        editor.commit();
    }
    
    public static String getMessagingToken(){
    	return getSettings().getString("messagingToken", "");
    }
    
    public static void setMessagingToken(final String messagingToken){
    	final Editor editor = getSettings().edit();
    	if(StringUtils.isEmpty(messagingToken)){
    		editor.remove("messagingToken");
    	}
    	else{
    		editor.putString("messagingToken", messagingToken);
    	}
    	editor.commit();
    }
    
    /**
     * Returns null if no user JSON is stored or it can't be parsed; the marshaller already
     * swallows parse errors, and this catch covers anything else.
     */
    public static User getUser() {
        User user = null;
        try {
            user = marshaller.unmarshall(getSettings().getString("user", null), User.class);
        } catch (Exception e) {
            // ignore
        }
        return user;
    }
    
    /**
     * Logged in means a non-empty token is stored; the stored user is not checked.
     */
    public static boolean isLoggedIn() {
        return !StringUtils.isEmpty(getToken());
    }
    
    /**
     * Stored as JSON; null removes the key.
     */
    public static void setUser(User user) {
        final Editor editor = getSettings().edit();
        if (user == null) {
            editor.remove("user");
        } else {
            editor.putString("user", marshaller.marshall(user));
        }
        editor.commit();
    }
    
    public static CheckIn getCheckIn() {
        CheckIn checkIn = null;
        try {
            checkIn = marshaller.unmarshall(getSettings().getString("checkIn", null), CheckIn.class);
        } catch (Exception e) {
            // ignore
        }
        return checkIn;
    }
    
    public static String getCheckInStoreId() {
        String checkInStoreId = null;
        try {
            checkInStoreId = getSettings().getString("checkInStoreId", null);
        } catch (Exception e) {
            // ignore
        }
        return checkInStoreId;
    }
    
    public static void setCheckIn(CheckIn checkIn) {
        final Editor editor = getSettings().edit();
        if (checkIn == null) {
            editor.remove("checkIn");
        } else {
            editor.putString("checkIn", marshaller.marshall(checkIn));
        }
        editor.commit();
    }
    
    public static void setCheckInStoreId(String checkInStoreId) {
        final Editor editor = getSettings().edit();
        // Only null removes the key; an empty string is stored as is and reads back as empty
        // rather than null.
        if (checkInStoreId == null) {
            editor.remove("checkInStoreId");
        } else {
            editor.putString("checkInStoreId", checkInStoreId);
        }
        editor.commit();
    }
    
    public static String getFavoriteStoreId() {
        String favoriteStoreId = null;
        try {
            favoriteStoreId = getSettings().getString("favoriteStoreId", null);
        } catch (Exception e) {
            // ignore
        }
        return favoriteStoreId;
    }
    
    public static void setFavoriteStoreId(String favoriteStoreId) {
        final Editor editor = getSettings().edit();
        if (favoriteStoreId == null) {
            editor.remove("favoriteStoreId");
        } else {
            editor.putString("favoriteStoreId", favoriteStoreId);
        }
        editor.commit();
    }
    
    /**
     * Defaults to true when the key was never written; it is false only after
     * setFirstTimeLogin(false) or if reading throws.
     */
    public static boolean getFirstTimeLogin() {
        boolean firstTimeLogin = false;
        try {
            firstTimeLogin = getSettings().getBoolean("firstTimeLogin", true);
        } catch (Exception e) {
            // ignore
        }
        return firstTimeLogin;
    }
    
    public static void setFirstTimeLogin(boolean value) {
        final Editor editor = getSettings().edit();
        editor.putBoolean("firstTimeLogin", value);
        editor.commit();
    }
    
    /**
     * Defaults to true both when the key is absent and when reading fails.
     */
    public static boolean getFirstTimeShowDashboard() {
        boolean firstTimeShowDashboard = true;
        try {
            firstTimeShowDashboard = getSettings().getBoolean("firstTimeShowDashboard", true);
        } catch (Exception e) {
            // ignore
        }
        return firstTimeShowDashboard;
    }
    
    public static void setFirstTimeShowDashboard(boolean value) {
        final Editor editor = getSettings().edit();
        editor.putBoolean("firstTimeShowDashboard", value);
        editor.commit();
    }
    
    /**
     * Holds at most one pending transaction as JSON; null clears it.
     */
    public static StoreTransaction getPendingStoreTransaction() {
        StoreTransaction transaction = null;
        try {
            transaction = marshaller.unmarshall(getSettings().getString("pendingStoreTransaction", null), StoreTransaction.class);
        } catch (Exception e) {
            // ignore
        }
        return transaction;
    }
    
    public static void setPendingStoreTransaction(StoreTransaction pendingStoreTransaction) {
        final Editor editor = getSettings().edit();
        if (pendingStoreTransaction == null) {
            editor.remove("pendingStoreTransaction");
        } else {
            editor.putString("pendingStoreTransaction", marshaller.marshall(pendingStoreTransaction));
        }
        editor.commit();
    }
    
    /**
     * Returns an empty string when absent. setLogin(null) removes the key, but setLogin("") stores
     * an empty value.
     */
    public static String getLogin() {
        return getSettings().getString("login", "");
    }

    public static void setLogin(String login) {
        final Editor editor = getSettings().edit();
        if (login == null) {
            editor.remove("login");
        } else {
            editor.putString("login", login);
        }
        editor.commit();
    }

    /**
     * Returns an empty string when no password is stored; only null removes the key.
     */
    public static String getPassword() {
        return getSettings().getString("password", "");
    }

    public static void setPassword(String password) {
        final Editor editor = getSettings().edit();
        if (password == null) {
            editor.remove("password");
        } else {
            editor.putString("password", password);
        }
        editor.commit();
    }
    
    public static void setAutoLogIn(boolean autoLogIn) {
    	final Editor editor = getSettings().edit();
        editor.putBoolean("autoLogIn", autoLogIn);
        editor.commit();
    }
    
    /**
     * Defaults to false when never set.
     */
    public static boolean isAutoLogIn() {
        return getSettings().getBoolean("autoLogIn", false);
    }

    public static Store getFavoriteStore() {
        Store store = null;
        try {
            store = marshaller.unmarshall(getSettings().getString("favoriteStore", null), Store.class);
        } catch (Exception e) {
            // ignore
        }
        return store;
    }

    public static void setFavoriteStore(Store store) {
        final Editor editor = getSettings().edit();
        if (store == null) {
            editor.remove("favoriteStore");
        } else {
            editor.putString("favoriteStore", marshaller.marshall(store));
        }
        editor.commit();
    }

    /**
     * Unlike getLogin, returns null when absent; setProfileImageUrl removes the key for null or
     * empty input.
     */
    public static String getProfileImageUrl() {
        return getSettings().getString("profileImageUrl", null);
    }

    public static void setProfileImageUrl(String profileImage) {
        final Editor editor = getSettings().edit();
        if (StringUtils.isEmpty(profileImage)) {
            editor.remove("profileImageUrl");
        } else {
            editor.putString("profileImageUrl", profileImage);
        }
        editor.commit();
    }
}
