/*
 * Runs a pending store payment on the server and then chains analytics and follow-up work through
 * nested asynchronous callbacks. The public executeTransaction records the loyalty balance in a
 * TransactionContext, which carries the payment context, store, progress flag and both loyalty
 * balances through every later step. On a COMPLETE response the steps run in order: the onComplete
 * events, a loyalty-balance fetch, an SVA-balance fetch with the payment-complete event, and
 * finally the completion Runnable that checks the user out and reports success. Any other response
 * reports failure with an ErrorHandler message, and both outcomes refresh the reward monitor when
 * an offer was applied.
 */
package com.welvotra.dairyqueen.mydq.service;

import android.content.Context;
import android.text.TextUtils;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventProperty;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventPropertyValue;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventType;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.errorhandling.KnownErrors;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;
import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.welvotra.dairyqueen.mydq.response.GetWalletBalanceResponse;
import com.welvotra.dairyqueen.mydq.response.ListOfferResponse;
import com.welvotra.dairyqueen.mydq.response.StoreTransactionResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreTransactionFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.WalletFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.event.EventBus;

/**
 * Executes store transactions and sends the related analytics events.
 */
public class TransactionService {

    /**
     * Reads the cached stored-value balance from WalletMonitor and treats a missing value as 0, so
     * with no known balance any positive transaction amount is capped to 0 further down.
     */
    private static long getWalletBalance() {
        Integer svaBalance = WalletMonitor.getSvaBalance();
        long walletBalance = svaBalance != null ? svaBalance.intValue() : 0;

        return walletBalance;
    }

    /**
     * Takes the loyalty balance as it stands before the payment, so the earned-reward step can
     * later compare it with a fresh server value; a null cached balance is recorded as 0.
     */
    public static void executeTransaction(
            PaymentContext ctx,
            boolean showProgress,
            Store store,
            final ExecuteTransactionCallback executeTransactionCallback) {
        TransactionContext transactionContext = new TransactionContext();

        Integer loyaltyAvailableBalance = WalletMonitor.getLoyaltyAvailableBalance();
        int loyaltyBalance = loyaltyAvailableBalance == null ? 0 : loyaltyAvailableBalance;

        transactionContext.setCtx(ctx);
        transactionContext.setShowProgress(showProgress);
        transactionContext.setStore(store);
        transactionContext.setOldLoyaltyBalance(loyaltyBalance);
        TransactionService.executeTransaction(transactionContext, executeTransactionCallback);
    }


    /**
     * When the payment context holds no StoreTransaction, nothing happens: there is no server call
     * and no analytics, and neither callback method is invoked.
     */
    private static void executeTransaction(
            final TransactionContext transactionContext,
            final ExecuteTransactionCallback executeTransactionCallback) {
        final PaymentContext ctx = transactionContext.getCtx();

        if (ctx.getStoreTransaction() != null) {
            final StoreTransaction transaction = ctx.getStoreTransaction();
            Integer id = transaction.getId();

            // Check the maximum amount, we cannot exceed that
            long balance = getWalletBalance();
            long transactionAmount = transaction.getAmount() == null ? 0 : transaction.getAmount();
            // For example, a 1200 request against a balance of 800 sends 800, while a 500 request
            // against the same balance sends 500 unchanged.
            long amount = transactionAmount <= balance ? transactionAmount : balance; // never exceed balance

            // Call server
            Context progressContext = transactionContext.isShowProgress() ? ctx.getContext() : null;
            // Sends the transaction id, the capped amount and the auto-confirm flag; the callback
            // gets the payment context's Context only when showProgress is set, and null
            // otherwise.
            StoreTransactionFacade.execute(
                    UserSettings.getToken(),
                    id,
                    amount,
                    ctx.isAutoConfirm(),
                    new DqOperationCallback<StoreTransactionResponse>(
                            progressContext) {
                        @Override
                        protected void onResponse(StoreTransactionResponse response) {
                            // Success needs all three: an OK response, data present, and status
                            // COMPLETE; an OK response with any other status still goes to
                            // onFailure with the handler's message.
                            if (response.isOk() && response.getData() != null) {
                                StoreTransaction transaction = response.getData();

                                if (transaction.getStatus() == StoreTransaction.StoreTransactionStatus.COMPLETE) {
                                    // Replaces the context's transaction with the server's copy
                                    // before the analytics chain runs, so later events read the
                                    // server's amount, paid amount, coupon and top-up values
                                    // rather than the request's.
                                    ctx.setStoreTransaction(transaction);
                                    // Proceed with on complete events
                                    transactionOnCompleteEvents(transactionContext, new Runnable() {
                                        // Runs last, after the loyalty and SVA balance fetches;
                                        // newLoyaltyBalance is still 0 here if the loyalty fetch
                                        // was skipped or returned no balance.
                                        @Override
                                        public void run() {
                                            // When the transaction is executed, we are done with it
                                            // So we check out from that store
                                            checkout();

                                            // Execute callback
                                            executeTransactionCallback
                                                    .onSuccess(
                                                            transactionContext.getOldLoyaltyBalance(),
                                                            transactionContext.getNewLoyaltyBalance());
                                        }
                                    });
                                } else {
                                    executeTransactionCallback
                                            .onFailure(
                                                    createErrorHandler()
                                                            .getErrorMessage(response));
                                }
                            } else {
                                // Reached when the response is not OK or carries no data; the same
                                // error handler builds the failure message.
                                executeTransactionCallback
                                        .onFailure(
                                                createErrorHandler()
                                                        .getErrorMessage(response));
                            }

                            // Refresh any display of the reward list if we applied a coupon
                            if (ctx.getOffer() != null) {
                                // Sits outside the status checks, so the reward list is refreshed
                                // after both success and failure, provided an offer was attached
                                // and a reward monitor is registered.
                                if (ServicesHolder.getRewardMonitor() != null) {
                                    ServicesHolder.getRewardMonitor().refresh(new DqOperationCallback<ListOfferResponse>() {
                                        @Override
                                        protected void onResponse(ListOfferResponse response) {
                                            // Fired from onResponse without checking the refresh
                                            // response, so listeners are told to re-read offers
                                            // whatever the refresh returned.
                                            EventBus.fire("event_offers_refreshed");
                                        }
                                    });
                                }
                            }
                        }
                    });

            /**
             * Analytics - send the Transaction On Accept event.
             */
            sendAnalyticsTransactionOnAcceptEvents(ctx.getOffer(), transactionContext.getStore(), transaction);
        }
    }

    /**
     * Builds the payment-accepted event from the request's transaction, so it reports the
     * requested amount rather than the capped one, and is called as soon as the execute call
     * returns, independent of the server's result. Coupon ID, title and expiry are added only when
     * non-null, through the conditional addProperty form. The auto-confirm property reads
     * AppSettings rather than the payment context's flag, and nothing is sent without a store.
     */
    private static void sendAnalyticsTransactionOnAcceptEvents(Offer offer, Store store, StoreTransaction transaction) {

        String couponTitle = OfferVisitor.getOfferTitle(offer);
        String couponExpDate = offer == null ? null : offer.getOfferEnd();

        if (store != null) {
            AnalyticsUtils
                    .createEvent(EventType.PAYMENT_ACCEPTED)
                    .addProperty(EventProperty.PAYMENT_ACCEPTED_AMOUNT, transaction.getAmount())
                    .addProperty(EventProperty.PAYMENT_ACCEPTED_STORE_ID, store.getId())
                    .addProperty(EventProperty.PAYMENT_ACCEPTED_COMPANY_CODE, store.getCompanyCode())
                    .addProperty(EventProperty.PAYMENT_ACCEPTED_COUPON_ID, transaction.getCouponId(), transaction.getCouponId() != null)
                    .addProperty(EventProperty.PAYMENT_ACCEPTED_COUPON_TITLE, couponTitle, couponTitle != null)
                    .addProperty(EventProperty.PAYMENT_ACCEPTED_COUPON_EXPIRATION_DATE, couponExpDate, couponExpDate != null)
                    .addProperty(EventProperty.PAYMENT_REQUESTED_IS_AUTO_CONFIRM_ON, AppSettings.getAutoConfirmPayments())
                    .send();
        }
    }


    /**
     * First step of the completion chain, run once the server's COMPLETE transaction is stored in
     * the context; it sends its analytics straight away and passes the completion Runnable on to
     * the loyalty step, which decides when it runs.
     */
    private static void transactionOnCompleteEvents(
            final TransactionContext transactionContext,
            final Runnable completionCallback) {
        PaymentContext ctx = transactionContext.getCtx();
        StoreTransaction transaction = ctx.getStoreTransaction();
        Store store = transactionContext.getStore();

        // Register the Drain Funds event, if the amount differ from the transaction's requested amount
        if (((transaction.getAmount() != null && !transaction.getAmount().equals(transaction.getPaidAmount())) ||
                (transaction.getPaidAmount() != null && !transaction.getPaidAmount().equals(transaction.getAmount()))) &&
                        store != null) {
            // Sent when the requested and paid amounts differ, including when only one of them is
            // null. Amount 1000 with paid 800 qualifies, and so does amount null with paid 500;
            // two nulls or two equal values do not. The store ID property comes from the user's
            // check-in ID, not from the store object.
            AnalyticsUtils
                    .createEvent(EventType.DRAIN_FUNDS)
                    .addProperty(EventProperty.DRAIN_FUNDS_AMOUNT, transaction.getPaidAmount())
                    .addProperty(EventProperty.DRAIN_FUNDS_STORE_ID, UserSettings.getCheckInStoreId())
                    .addProperty(EventProperty.DRAIN_FUNDS_COMPANY_CODE, store.getCompanyCode())
                    .send();
        }

        // Sent only for a positive automatic top-up amount on the returned transaction; zero or
        // null sends nothing, and the in-store flag is true whenever a check-in is recorded.
        if (transaction.getAutoTopUpAmount() != null && transaction.getAutoTopUpAmount() > 0) {
            AnalyticsUtils
                    .createEvent(EventType.TOP_UP)
                    .addProperty(EventProperty.TOP_UP_AMOUNT, transaction.getAutoTopUpAmount())
                    .addProperty(EventProperty.TOP_UP_IN_DQ, UserSettings.getCheckIn() != null)
                    .addProperty(EventPropertyValue.TOP_UP_SOURCE_AUTO_RELOAD_AFTER_TRANSACTION)
                    .send();
        }

        // Try to query for earned rewards - if we had a positive earned amount, then send Analytics Event
        tryEarnedRewardAnalyticsEvent(transactionContext, completionCallback);
    }

    /**
     * Requests a manual check-out and does nothing when no location monitor is registered; it is
     * called only from the completion Runnable, so it comes after the payment analytics.
     */
    private static void checkout() {
        if (ServicesHolder.getLocationMonitor() != null) {
            LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();
            locationMonitor.manualCheckOut();
        }
    }

    /**
     * Fetches the loyalty wallet's balance from the server, stores it as newLoyaltyBalance, sends
     * the earned-reward event if the balance grew, and then hands on to the SVA step from inside
     * the response. When there is no cached loyalty wallet, wallet ID or token, it runs the
     * completion Runnable directly, which skips the SVA fetch and the payment-complete event.
     */
    private static void tryEarnedRewardAnalyticsEvent(
            final TransactionContext transactionContext,
            final Runnable completionCallback) {

        // Fetch the loyalty wallet to query its current balance
        final Wallet loyaltyWallet = WalletMonitor.getLoyaltyWallet();
        PaymentContext ctx = transactionContext.getCtx();
        final StoreTransaction transaction = ctx.getStoreTransaction();

        Context context = null;
        if (transactionContext.isShowProgress()) {
            context = ctx.getContext();
        }

        if (loyaltyWallet != null && loyaltyWallet.getId() != null && UserSettings.getToken() != null) {
            WalletFacade.getBalance(
                    UserSettings.getToken(),
                    loyaltyWallet.getId().toString(),
                    new DqOperationCallback<GetWalletBalanceResponse>(context) {

                        @Override
                        protected void onResponse(GetWalletBalanceResponse response) {
                            // Without an OK response that carries an available balance,
                            // newLoyaltyBalance stays 0 and no reward event is sent, but the chain
                            // still continues below.
                            if (response.isOk() && response.getData() != null && response.getData().getAvailableBalance() != null) {

                                transactionContext.setNewLoyaltyBalance(response.getData().getAvailableBalance());

                                // If the new balance is greater than the old one, then the user earned more
                                // Record rewards earned and assign points
                                if (transactionContext.getNewLoyaltyBalance() > transactionContext.getOldLoyaltyBalance()
                                        && !TextUtils.isEmpty(UserSettings.getCheckInStoreId())) {

                                    // Growth is detected by balance alone, for example old 120
                                    // against new 150, and only with a check-in store ID set; the
                                    // ID must parse as an int, because Integer.parseInt throws on
                                    // any other text.
                                    int checkInStoreId = Integer.parseInt(UserSettings.getCheckInStoreId());
                                    Integer couponId = transaction.getCouponId();
                                    // A null requested amount counts as 0, which sends the
                                    // coupon-only and no-coupon cases down the non-payment
                                    // branches below.
                                    int amount = transaction.getAmount() == null ? 0 : transaction.getAmount();

                                    AnalyticsUtils eventBuilder = AnalyticsUtils.createEvent(EventType.EARNED_REWARD_POINT);
                                    // The event is sent only when the check-in store is found in
                                    // the local datastore, so an unknown ID drops it even though
                                    // the builder was already created.
                                    Store store = DatastoreFacade.get(checkInStoreId);
                                    if (store != null) {
                                        eventBuilder
                                                .addProperty(EventProperty.EARNED_REWARD_POINT_STORE_ID, UserSettings.getCheckInStoreId())
                                                .addProperty(EventProperty.EARNED_REWARD_POINT_COMPANY_CODE, store.getCompanyCode());

                                        // The source depends on coupon and amount: a coupon with
                                        // amount 500 is payment-with-coupon, a coupon with 0 is
                                        // reward-only, and no coupon with 500 is payment; no
                                        // coupon with 0 adds no source value, but the event is
                                        // still sent.
                                        if (couponId != null && amount > 0) {
                                            eventBuilder.addProperty(EventPropertyValue.EARNED_REWARD_POINT_SOURCE_PAYMENT_COUPON);
                                        } else if (couponId != null && amount <= 0) {
                                            eventBuilder.addProperty(EventPropertyValue.EARNED_REWARD_POINT_SOURCE_REWARD_ONLY);
                                        } else if (couponId == null && amount > 0) {
                                            eventBuilder.addProperty(EventPropertyValue.EARNED_REWARD_POINT_SOURCE_PAYMENT);
                                        }
                                        eventBuilder.send();
                                    }
                                }
                            }

                            // Chain another operation for the next task
                            finalizeAnalyticsTransactionOnCompleteEvents(transactionContext, completionCallback);

                        }
                    }
            );
        } else {
            completionCallback.run();
        }

    }

    /**
     * Second balance fetch, for the SVA wallet; its result only feeds the payment-complete event
     * and is not stored in the context. With no SVA wallet, wallet ID or token, it runs the
     * completion Runnable without sending that event.
     */
    private static void finalizeAnalyticsTransactionOnCompleteEvents(
            final TransactionContext transactionContext,
            final Runnable completionCallback) {

        // Fetch the SVA wallet to query its current balance
        final Wallet svaWallet = WalletMonitor.getSvaWallet();
        Context context = null;
        if (transactionContext.isShowProgress()) {
            context = transactionContext.getCtx().getContext();
        }

        // Update the Wallet's balance and fire the event out
        if (svaWallet != null && svaWallet.getId() != null && UserSettings.getToken() != null) {
            WalletFacade.getBalance(
                    UserSettings.getToken(),
                    svaWallet.getId().toString(),
                    new DqOperationCallback<GetWalletBalanceResponse>(context) {

                        @Override
                        protected void onResponse(GetWalletBalanceResponse response) {
                            // A failed or empty response reports an SVA balance of 0 in the event
                            // instead of stopping the chain, so the completion Runnable still runs
                            // from this response.
                            int currentSvaBalance = 0;
                            if (response.isOk() && response.getData() != null && response.getData().getAvailableBalance() != null) {
                                currentSvaBalance = response.getData().getAvailableBalance();
                            }

                            // Send Transaction On Complete Analytics Event
                            sendAnalyticsTransactionOnCompleteEvent(transactionContext, currentSvaBalance);

                            // Execute the last callback next in the queue
                            completionCallback.run();
                        }

                    }
            );
        } else {
            completionCallback.run();
        }

    }

    /**
     * Sends the payment-complete event with the server's transaction amount, the SVA balance
     * fetched just before, and the loyalty balance recorded by the earlier step. As with the
     * accepted event, coupon fields are added only when present, and nothing is sent without a
     * store.
     */
    private static void sendAnalyticsTransactionOnCompleteEvent(TransactionContext transactionContext, int currentSVABalance) {

        PaymentContext ctx = transactionContext.getCtx();
        final Offer offer = ctx.getOffer();
        final Store store = transactionContext.getStore();

        String couponTitle = OfferVisitor.getOfferTitle(offer);
        String couponExpDate = offer == null ? null : offer.getOfferEnd();
        StoreTransaction transaction = ctx.getStoreTransaction();

        if (store != null) {
            AnalyticsUtils
                    .createEvent(EventType.PAYMENT_COMPLETE)
                    .addProperty(EventProperty.PAYMENT_COMPLETE_AMOUNT, transaction.getAmount())
                    .addProperty(EventProperty.PAYMENT_COMPLETE_STORE_ID, store.getId())
                    .addProperty(EventProperty.PAYMENT_COMPLETE_COMPANY_CODE, store.getCompanyCode())
                    .addProperty(EventProperty.PAYMENT_COMPLETE_COUPON_ID, transaction.getCouponId(), transaction.getCouponId() != null)
                    .addProperty(EventProperty.PAYMENT_COMPLETE_COUPON_TITLE, couponTitle, couponTitle != null)
                    .addProperty(EventProperty.PAYMENT_COMPLETE_COUPON_EXPIRATION_DATE, couponExpDate, couponExpDate != null)
                    .addProperty(EventProperty.PAYMENT_COMPLETE_SVA_BALANCE, currentSVABalance)
                    .addProperty(EventProperty.PAYMENT_COMPLETE_LOYALTY_BALANCE, transactionContext.getNewLoyaltyBalance())
                    .addProperty(EventProperty.PAYMENT_COMPLETE_IS_AUTO_CONFIRM_ON, AppSettings.getAutoConfirmPayments())
                    .send();
        }
    }

    /**
     * Builds a new handler for each failure and registers the daily-limit and maximum-balance
     * transaction codes as server-side errors before getErrorMessage is called on the response.
     */
    private static ErrorHandler createErrorHandler() {
        ErrorHandler errorHandler = new ErrorHandler(AppContextHolder.getAppContext());
        errorHandler
                .registerServerSideError(
                        KnownErrors.TransactionErrors.DAILY_LIMIT_MAX_AMOUNT_EXCEEDED.toString())
                .registerServerSideError(KnownErrors.TransactionErrors.MAX_BALANCE_EXCEEDED.toString());

        return errorHandler;
    }

    /**
     * onSuccess receives the balance recorded before the payment and the fetched loyalty balance,
     * which is 0 when no fetch succeeded; onFailure receives the error handler's message.
     */
    public interface ExecuteTransactionCallback {
        void onSuccess(int oldLoyaltyBalance, int newLoyaltyBalance);

        void onFailure(String message);
    }

    /**
     * Mutable holder shared by every step of one transaction's callback chain. The old loyalty
     * balance is set before the server call, and the new one only by the loyalty fetch, so it
     * stays 0 until that fetch succeeds.
     */
    private static class TransactionContext {
        private PaymentContext ctx;
        private boolean showProgress;
        private Store store;
        private int oldLoyaltyBalance;
        private int newLoyaltyBalance;

        public PaymentContext getCtx() {
            return ctx;
        }

        public void setCtx(PaymentContext ctx) {
            this.ctx = ctx;
        }

        public boolean isShowProgress() {
            return showProgress;
        }

        public void setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
        }

        public Store getStore() {
            return store;
        }

        public void setStore(Store store) {
            this.store = store;
        }

        public int getOldLoyaltyBalance() {
            return oldLoyaltyBalance;
        }

        public void setOldLoyaltyBalance(int oldLoyaltyBalance) {
            this.oldLoyaltyBalance = oldLoyaltyBalance;
        }

        public int getNewLoyaltyBalance() {
            return newLoyaltyBalance;
        }

        public void setNewLoyaltyBalance(int newLoyaltyBalance) {
            this.newLoyaltyBalance = newLoyaltyBalance;
        }
    }
}
