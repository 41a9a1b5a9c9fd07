/*
 * Static registry with one slot for each shared service and monitor, so any code in the process
 * can reach the instances without passing them around. The fields are plain statics with no
 * synchronization, and the getters return whatever was last set. DqCustomerApplication.onCreate
 * fills every slot, and onTerminate calls clear to reset them. Before that set-up or after clear,
 * every getter returns null, so callers must run only while the application is started.
 */
package com.welvotra.dairyqueen.mydq;

import com.welvotra.dairyqueen.mydq.monitor.ActiveActivityMonitor;
import com.welvotra.dairyqueen.mydq.monitor.AdImageMonitor;
import com.welvotra.dairyqueen.mydq.monitor.CheckOutMonitor;
import com.welvotra.dairyqueen.mydq.monitor.FavoriteStoreMonitor;
import com.welvotra.dairyqueen.mydq.monitor.KouponMediaMonitor;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.monitor.MessagingV2Monitor;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.monitor.SessionMonitor;
import com.welvotra.dairyqueen.mydq.monitor.StoreMonitor;
import com.welvotra.dairyqueen.mydq.monitor.StoreTransactionService;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.service.RequestIdGenerator;

public class ServicesHolder {

    /**
     * Thirteen slots follow, one per service or monitor type; each slot keeps a single instance
     * and a setter call replaces it.
     */
    private static StoreTransactionService storeTransactionService;

    private static MessagingV2Monitor messagingMonitor;

    private static LocationMonitor locationMonitor;

    private static RewardMonitor rewardMonitor;

    private static RequestIdGenerator requestIdGenerator;

    private static SessionMonitor sessionMonitor;

    private static StoreMonitor storeMonitor;

    private static KouponMediaMonitor kouponMediaMonitor;

    private static WalletMonitor walletMonitor;

    private static ActiveActivityMonitor activeActivityMonitor;

    private static FavoriteStoreMonitor favoriteStoreMonitor;

    private static CheckOutMonitor checkOutMonitor;

    private static AdImageMonitor adImageMonitor;

    public static CheckOutMonitor getCheckOutMonitor() {
        return checkOutMonitor;
    }

    public static void setCheckOutMonitor(CheckOutMonitor checkOutMonitor) {
        ServicesHolder.checkOutMonitor = checkOutMonitor;
    }

    public static MessagingV2Monitor getMessagingMonitor() {
        return messagingMonitor;
    }

    /**
     * Assigns without the class prefix because the parameter name value does not shadow the field.
     */
    public static void setMessagingMonitor(MessagingV2Monitor value) {
        messagingMonitor = value;
    }

    public static StoreTransactionService getStoreTransactionService() {
        return storeTransactionService;
    }

    public static void setStoreTransactionService(StoreTransactionService value) {
        storeTransactionService = value;
    }

    public static LocationMonitor getLocationMonitor() {
        return locationMonitor;
    }

    public static void setLocationMonitor(LocationMonitor value) {
        ServicesHolder.locationMonitor = value;
    }

    public static RewardMonitor getRewardMonitor() {
        return rewardMonitor;
    }

    public static void setRewardMonitor(RewardMonitor value) {
        ServicesHolder.rewardMonitor = value;
    }

    public static RequestIdGenerator getRequestIdGenerator() {
        return requestIdGenerator;
    }

    public static void setRequestIdGenerator(RequestIdGenerator value) {
        ServicesHolder.requestIdGenerator = value;
    }

    public static SessionMonitor getSessionMonitor() {
        return sessionMonitor;
    }

    public static void setSessionMonitor(SessionMonitor value) {
        ServicesHolder.sessionMonitor = value;
    }

    public static StoreMonitor getStoreMonitor() {
        return storeMonitor;
    }

    public static void setStoreMonitor(StoreMonitor storeMonitor) {
        ServicesHolder.storeMonitor = storeMonitor;
    }

    public static KouponMediaMonitor getKouponMediaMonitor() {
        return kouponMediaMonitor;
    }

    public static void setKouponMediaMonitor(KouponMediaMonitor kouponMediaMonitor) {
        ServicesHolder.kouponMediaMonitor = kouponMediaMonitor;
    }

    public static WalletMonitor getWalletMonitor() {
        return walletMonitor;
    }

    public static void setWalletMonitor(WalletMonitor walletMonitor) {
        ServicesHolder.walletMonitor = walletMonitor;
    }

    public static ActiveActivityMonitor getActiveActivityMonitor() {
        return activeActivityMonitor;
    }

    public static void setActiveActivityMonitor(ActiveActivityMonitor activeActivityMonitor) {
        ServicesHolder.activeActivityMonitor = activeActivityMonitor;
    }

    public static FavoriteStoreMonitor getFavoriteStoreMonitor() {
        return favoriteStoreMonitor;
    }

    public static void setFavoriteStoreMonitor(FavoriteStoreMonitor favoriteStoreMonitor) {
        ServicesHolder.favoriteStoreMonitor = favoriteStoreMonitor;
    }

    public static AdImageMonitor getAdImageMonitor() {
        return adImageMonitor;
    }

    public static void setAdImageMonitor(AdImageMonitor adImageMonitor) {
        ServicesHolder.adImageMonitor = adImageMonitor;
    }

    /**
     * Nulls all thirteen slots in turn; the order does not matter because each call only assigns a
     * field, and the held objects are not stopped or closed here.
     */
    public static void clear() {
        setWalletMonitor(null);
        setMessagingMonitor(null);
        setStoreTransactionService(null);
        setLocationMonitor(null);
        setRewardMonitor(null);
        setRequestIdGenerator(null);
        setSessionMonitor(null);
        setStoreMonitor(null);
        setKouponMediaMonitor(null);
        setActiveActivityMonitor(null);
        setFavoriteStoreMonitor(null);
        setAdImageMonitor(null);
        setCheckOutMonitor(null);
    }
}
