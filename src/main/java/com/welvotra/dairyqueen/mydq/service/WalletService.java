/*
 * Tops up the user's stored-value wallet from a chosen credit card after a local check that the
 * result stays within a fixed cap. The overload that takes a Wallet checks that it is a
 * credit-card wallet and forwards its ID to the int overload. That overload checks the cap, calls
 * the reload endpoint and, on success, fires a wallet-updated event, a top-up analytics event and
 * a toast before calling onSuccess. Failures are mapped to AddMoneyError values by Runnables that
 * createCallbackAction builds, which are handed to the dialog or to the error handler.
 */
package com.welvotra.dairyqueen.mydq.service;

import android.content.Context;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventProperty;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventPropertyValue;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventType;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.errorhandling.KnownErrors;
import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.TransactionResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.TransactionFacadeV2;
import com.welvotra.dairyqueen.mydq.tools.ToastTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.tools.StringUtils;

public class WalletService {

    //=================================CONSTANTS==============================================+

    private static final int MAX_WALLET_AMOUNT_CENTS = 50_000; // $500
    /**
     * Compared with the wallet type after lower-casing, so "CC" and "Cc" also match.
     */
    private static final String CREDIT_CARD_TYPE = "cc";

    //=================================METHODS==============================================+

    public static void addMoney(Context context, String pin, int amountCents, int selectedCreditCardId, final AddMoneyCallback callback) {
        // The cap check uses the cached SVA wallet from WalletMonitor, not a fresh server balance;
        // a missing wallet counts as a balance of 0.
        final Wallet dstWallet = WalletMonitor.getSvaWallet();
        // Over the cap, a message dialog is shown with a GENERAL failure action, and no reload
        // request is made.
        if (!checkMaxWalletBalance(amountCents, dstWallet)) {
            Dialogs.showMessage(
                    context,
                    getString(R.string.wallet_errorLimit),
                    createCallbackAction(callback, AddMoneyError.GENERAL));
        } else {
            // The server request is made only after the local cap check passes, and the caller's
            // context is handed to the callback.
            TransactionFacadeV2.executeReload(
                    UserSettings.getToken(),
                    pin,
                    selectedCreditCardId,
                    null,
                    amountCents,
                    new DqOperationCallback<TransactionResponse>(context) {
                        @Override
                        protected void onResponse(TransactionResponse response) {
                            // A null response goes to the error handler in the same way as a
                            // non-OK one.
                            if (response != null && response.isOk()) {
                                // Notify listeners that the wallet was updated
                                EventBus.fire("event_wallet_updated");

                                /**
                                 * Send Top Up Analytics Event
                                 */
                                AnalyticsUtils
                                        .createEvent(EventType.TOP_UP)
                                        .addProperty(EventProperty.TOP_UP_AMOUNT, amountCents)
                                        .addProperty(EventProperty.TOP_UP_IN_DQ, UserSettings.getCheckIn() != null)
                                        .addProperty(EventPropertyValue.TOP_UP_SOURCE_MANUAL)
                                        .send();

                                ToastTools.showTopUpToast(
                                        context,
                                        amountCents);

                                // The callback may be null; the event, analytics and toast above
                                // still happen in that case.
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                // A fresh handler is built for each failure so that its actions
                                // capture this call's callback.
                                getErrorHandler(callback).handle(context, response);
                            }
                        }

                    }
            );
        }
    }

    /**
     * Rejects a null or non-credit-card wallet with a GENERAL failure dialog before any cap check,
     * then forwards the wallet's ID narrowed with intValue().
     */
    public static void addMoney(Context context, String pin, int amountCents, Wallet selectedCreditCard, final AddMoneyCallback callback) {
        if (!isValidCreditCardWallet(selectedCreditCard)) {
            Dialogs.showMessage(
                    context,
                    getString(R.string.wallet_pleaseSelectCC),
                    createCallbackAction(callback, AddMoneyError.GENERAL));
        } else {
            addMoney(context, pin, amountCents, selectedCreditCard.getId().intValue(), callback);
        }
    }

    private static boolean isValidCreditCardWallet(Wallet wallet) {
        // The empty check comes first, so a null type never reaches toLowerCase().
        return wallet != null && !StringUtils.isEmpty(wallet.getType()) && wallet.getType().toLowerCase().equals(CREDIT_CARD_TYPE);
    }

    /**
     * Allows the top-up only if the cached balance plus the requested amount stays at or under
     * MAX_WALLET_AMOUNT_CENTS: with 45,000 held, 5,000 passes (exactly 50,000) but 5,001 fails.
     */
    private static boolean checkMaxWalletBalance(int amountCents, Wallet wallet) {

        int walletBalance = wallet != null && wallet.getBalance() != null && wallet.getBalance().getBalance() != null
                ? wallet.getBalance().getBalance()
                : 0;
        // If the sum between amountCents and walletBalance > MAX_WALLET_AMOUNT_CENTS
        return !(walletBalance + amountCents > MAX_WALLET_AMOUNT_CENTS);
    }

    private static String getString(int resId) {
        return AppContextHolder.getAppContext().getString(resId);
    }

    /**
     * Unauthorized and account-locked codes show their own PIN messages and report INVALID_PIN and
     * ACCOUNT_LOCKED. The daily-limit and max-balance codes are registered as server-side errors
     * and report GENERAL, as does any unmatched code through the default entry.
     */
    private static ErrorHandler getErrorHandler(final AddMoneyCallback callback) {
        ErrorHandler errorHandler = new ErrorHandler(AppContextHolder.getAppContext());
        errorHandler
                .registerError(
                        KnownErrors.TopUpErrors.UNAUTHORIZED
                                .toString(),
                        getString(R.string.wallet_errorInvalidPin),
                        createCallbackAction(callback, AddMoneyError.INVALID_PIN)
                )
                .registerError(
                        KnownErrors.TopUpErrors.ACCOUNT_LOCKED
                                .toString(),
                        getString(R.string.wallet_errorInvalidPinAccountLocked),
                        createCallbackAction(callback, AddMoneyError.ACCOUNT_LOCKED)
                )
                .registerServerSideError(
                        KnownErrors.TopUpErrors.DAILY_LIMIT_MAX_AMOUNT_EXCEEDED
                                .toString(),
                        createCallbackAction(callback, AddMoneyError.GENERAL)
                )
                .registerServerSideError(
                        KnownErrors.TopUpErrors.MAX_BALANCE_EXCEEDED
                                .toString(),
                        createCallbackAction(callback, AddMoneyError.GENERAL)
                )
                .registerDefaultError(
                        errorHandler.getDefaultMessage(),
                        createCallbackAction(callback, AddMoneyError.GENERAL)
                );

        return errorHandler;
    }

    /**
     * Wraps a fixed error in a Runnable for dialogs and the error handler; a null callback makes
     * it do nothing.
     */
    private static Runnable createCallbackAction(final AddMoneyCallback payWithCardCallback, final AddMoneyError error) {
        return new Runnable() {
            @Override
            public void run() {
                if (payWithCardCallback != null) {
                    payWithCardCallback.onFailure(error);
                }
            }
        };
    }

    //=================================INTERFACES==============================================+

    public interface AddMoneyCallback {
        void onSuccess();

        void onFailure(AddMoneyError error);
    }

    /**
     * GENERAL covers the cap check, card selection, daily limit, maximum balance and any unmatched
     * server error.
     */
    public enum AddMoneyError {
        INVALID_PIN, ACCOUNT_LOCKED, GENERAL;
    }

}
