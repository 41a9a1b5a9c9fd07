/*
 * Caches the user's wallets from the server and offers static lookups for the stored-value (SVA),
 * loyalty and credit card wallets. Start registers for wallet-updated, card-added/deleted and
 * logout events and triggers a first refresh; after that, those events either re-fetch the wallets
 * or clear the cache. Overlapping refresh calls share one network request, and callbacks queued
 * while it is in flight all receive its response. A generation counter, bumped on every clear,
 * discards replies to requests sent before the cache was cleared. The static helpers reach the
 * instance through ServicesHolder and return null or false when there is no monitor or no data.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.os.Handler;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.WalletFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.tools.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class WalletMonitor implements Monitor, EventHandler {
    private static final String CREDIT_CARD_TYPE = "CC";

    private static final String TAG = WalletMonitor.class.getSimpleName();

    private boolean started = false;

    private List<Wallet> wallets;
    private Wallet svaWallet; // svaWallet might be null
    private Wallet loyaltyWallet;

    /**
     * Callbacks waiting on the in-flight request; they are only read and changed inside
     * synchronized methods.
     */
    private final List<DqOperationCallback<ListWalletWithBalanceResponse>> callbacks =
            new ArrayList<DqOperationCallback<ListWalletWithBalanceResponse>>();

    private boolean requestInProgress = false;

    /**
     * Incremented by clear. Each request records its value when sent, and a different value on
     * reply means the cache was cleared in the meantime.
     */
    private volatile int cacheGeneration = 0;

    @Override
    public void start(Handler monitorHandler) {
        started = true;
        EventBus.registerEventHandler("event_wallet_updated", this);
        EventBus.registerEventHandler("event_card_added_deleted", this);
        EventBus.registerEventHandler("event_logout", this);

        refresh();
    }

    @Override
    public void stop(Handler monitorHandler) {
        // Clearing bumps the generation, so a reply still in flight is not written into the
        // stopped monitor.
        clear();

        EventBus.unregisterEventHandler(this);
        started = false;
    }

    public void refresh() {
        refresh(null);
    }

    private void clear() {
        cacheGeneration++;
        wallets = null;
        svaWallet = null;
        loyaltyWallet = null;
    }

    /**
     * When logged out or stopped, no request is made and the callback immediately receives a
     * response built locally with status Failure; a null callback gets nothing.
     */
    public void refresh(final DqOperationCallback<ListWalletWithBalanceResponse> operationCallback) {
        if (!UserSettings.isLoggedIn() || !started) {
            if (operationCallback != null) {
                ListWalletWithBalanceResponse response = new ListWalletWithBalanceResponse();
                response.setStatus(GatewayResponse.ResponseStatus.Failure);

                operationCallback.execute(response);
            }
        } else
            requestRefresh(operationCallback);
    }

    /**
     * Takes a snapshot and resets the state under the lock so the callbacks can run outside it. A
     * refresh started from one of those callbacks then begins a new request instead of joining the
     * finished one.
     */
    private synchronized List<DqOperationCallback<ListWalletWithBalanceResponse>> onRequestRefreshResponse() {
        final List<DqOperationCallback<ListWalletWithBalanceResponse>> callbacksCopy =
                new ArrayList<DqOperationCallback<ListWalletWithBalanceResponse>>(callbacks);
        requestInProgress = false;
        callbacks.clear();
        return callbacksCopy;
    }

    /**
     * Example: caller A sends the request, and caller B calls while it is in flight, so B is only
     * queued; the single reply then runs both A and B.
     */
    public synchronized void requestRefresh(final DqOperationCallback<ListWalletWithBalanceResponse> operationCallback) {
        if (requestInProgress) {
            if (operationCallback != null) callbacks.add(operationCallback);
            return;
        } else {
            requestInProgress = true;
            if (operationCallback != null) callbacks.add(operationCallback);
        }

        final int requestGeneration = cacheGeneration;
        WalletFacade.listWithBalance(UserSettings.getToken(), new DqOperationCallback<ListWalletWithBalanceResponse>() {
            @Override
            protected void onResponse(ListWalletWithBalanceResponse response) {
                final List<DqOperationCallback<ListWalletWithBalanceResponse>> callbacksCopy = onRequestRefreshResponse();

                // The cache is updated before the callbacks run, so they see the new wallets. A
                // response to a request sent before the cache was cleared is dropped and asked again.
                if (requestGeneration == cacheGeneration)
                    onListWalletWithBalanceResponse(response);
                else
                    refresh();

                for(DqOperationCallback<ListWalletWithBalanceResponse> currentCallback: callbacksCopy) {
                    if (currentCallback != null)
                        currentCallback.execute(response);
                }
            }
        });
    }

    /**
     * A failed or null response keeps the old cache. SVA is matched case-sensitively and LOYALTY
     * case-insensitively, and the last match wins if several wallets share a type. Null data sets
     * wallets to null and clears both typed wallets. The SVA event fires on every successful
     * response, while the wallets event fires only while started.
     */
    private void onListWalletWithBalanceResponse(ListWalletWithBalanceResponse response) {
        if (response == null || !response.isOk())
            return;

        Wallet newSvaWallet = null;
        Wallet newLoyaltyWallet = null;
        if (response.getData() != null) {
            for (Wallet wallet : response.getData()) {
                if (wallet.getType().equals("SVA"))
                    newSvaWallet = wallet;
                else if(wallet.getType().equalsIgnoreCase("LOYALTY"))
                    newLoyaltyWallet = wallet;
            }
        }

        wallets = response.getData();
        svaWallet = newSvaWallet;
        loyaltyWallet = newLoyaltyWallet;

        Log.d(TAG, "wallets refreshed");

        EventBus.fire("event_sva_wallet_refreshed");

        if (started)
            EventBus.fire("event_wallets_refreshed");	
    }

    public List<Wallet> getWallets() {
        return wallets;
    }

    /**
     * Linear search by id; a null id or an empty cache returns null.
     */
    public Wallet getWalletById(Integer walletId){
        if(walletId == null){
            return null;
        } else if(!CollectionUtils.isEmpty(wallets)){
            for(Wallet wallet : wallets){
                if(wallet.getId().equals(walletId)){
                    return wallet;
                }
            }
        }
        return null;
    }

    public static Wallet getSvaWallet() {
        final WalletMonitor monitor = ServicesHolder.getWalletMonitor();
        return monitor != null ? monitor.svaWallet : null;
    }

    public static Wallet getLoyaltyWallet() {
        final WalletMonitor monitor = ServicesHolder.getWalletMonitor();
        return monitor != null ? monitor.loyaltyWallet : null;
    }

    public static Integer getSvaBalance() {
        Wallet svaWallet = getSvaWallet();
        return (svaWallet != null && svaWallet.getBalance() != null)
            ? svaWallet.getBalance().getBalance()
            : null;
    }

    public static Integer getSvaAvailableBalance() {
        Wallet svaWallet = getSvaWallet();
        return (svaWallet != null && svaWallet.getBalance() != null)
            ? svaWallet.getBalance().getAvailableBalance()
            : null;
    }

    public static Integer getLoyaltyBalance() {
        Wallet loyaltyWallet = getLoyaltyWallet();
        return (loyaltyWallet != null && loyaltyWallet.getBalance() != null)
                ? loyaltyWallet.getBalance().getBalance()
                : null;
    }

    public static Integer getLoyaltyAvailableBalance() {
        Wallet loyaltyWallet = getLoyaltyWallet();
        return (loyaltyWallet != null && loyaltyWallet.getBalance() != null)
                ? loyaltyWallet.getBalance().getAvailableBalance()
                : null;
    }

    public static boolean hasCreditCard() {
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
        if(walletMonitor == null || CollectionUtils.isEmpty(walletMonitor.wallets)){
            return false;
        }
        for(Wallet wallet : walletMonitor.wallets){
            if(wallet.getType().equalsIgnoreCase(CREDIT_CARD_TYPE)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the default credit card if one exists, otherwise the first credit card in list
     * order, or null when there is none.
     */
    public static Wallet getDefaultCreditCard() {
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
        if(walletMonitor == null || CollectionUtils.isEmpty(walletMonitor.wallets)){
            return null;
        }
        Wallet firstFoundCc = null;
        for(Wallet wallet : walletMonitor.wallets){
            if(CREDIT_CARD_TYPE.equalsIgnoreCase(wallet.getType())){
                if(wallet.isDefault()) {
                    return wallet;
                } else if (firstFoundCc == null) {
                    firstFoundCc = wallet;
                }
            }
        }
        return firstFoundCc;
    }

    // check the settings and availability of a credit card
    public static boolean isAutoTopUpEnabled() {
         // Requires all three settings to be present, both the amount and the floor to be
         // positive, and the wallet id to name a cached credit card. For example, an amount of 0
         // returns false even with a card on file.
         if(!AppSettings.isAutoTopUpEnabled()) {
            return false;
        }

        Integer topUpWalletId = AppSettings.getAutoTopUpWalletId();
        Integer topUpAmount = AppSettings.getAutoTopUpAmount();
        Integer topUpFloor = AppSettings.getAutoTopUpFloor();

        if(topUpWalletId == null || topUpAmount==null || topUpFloor==null) return false;
        if(topUpAmount <= 0 || topUpFloor <= 0) return false;

        // auto top up is enabled; check if credit card is available
        return hasCreditCard(topUpWalletId);
    }

    /**
     * Returns false for an id that is not in the cache, which includes any call made before the
     * first successful refresh.
     */
    public static boolean hasCreditCard(Integer walletId) {
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
        if(walletMonitor != null){
            Wallet wallet = walletMonitor.getWalletById(walletId);
            if(wallet != null && wallet.getType().equalsIgnoreCase(CREDIT_CARD_TYPE)){
                return true;
            }
        }
        return false;
    }

    /**
     * The value comes from AppSettings but is honoured only while a monitor exists; a null setting
     * counts as false.
     */
    public static boolean isAutoConfirmEnabled() {
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
        if(walletMonitor != null && AppSettings.getAutoConfirmPayments() != null){
            return AppSettings.getAutoConfirmPayments();
        }
        return false;
    }

    /**
     * Logout only clears the cache, while the other two events re-fetch it.
     */
    @Override
    public void handle(Event event) {
        if (event.is("event_logout"))
            clear();
        else if (event.is("event_wallet_updated"))
            refresh();
        else if(event.is("event_card_added_deleted"))
            refresh();
    }
}
