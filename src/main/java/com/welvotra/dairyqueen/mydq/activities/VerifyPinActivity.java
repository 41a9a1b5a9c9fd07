/*
 * Collects a PIN in one of two modes: creating a new PIN with CreatePinPagePresenter, or entering
 * an existing one with PinPagePresenter. The PIN is either returned to the caller or used to add
 * money to a wallet. verifyPin first learns whether the user has a PIN, from a static per-user
 * cache or the server, and launches the matching mode. Pages report the PIN through this
 * activity's onResult. When a top-up amount and wallet ID are both positive, they report through
 * an add-money callback that calls WalletService instead.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.model.gateway.User;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.pagepresenter.verifypin.CreateForgotPinPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.verifypin.CreatePinPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.verifypin.PinPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.response.HasPinResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.welvotra.dairyqueen.mydq.service.WalletService;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class VerifyPinActivity extends ActionBarNavigationActivity implements
com.welvotra.dairyqueen.mydq.model.Callback<String> {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------
    private static final String TAG = VerifyPinActivity.class.getSimpleName();
    /**
     * The same request code is used for the set-PIN, verify and add-money launches.
     */
    public static final int REQUEST_VERIFY_PIN = 11300;
    public static final String EXTRA_SET_PIN = "set_pin";
    public static final String EXTRA_PARENT_CONTEXT = "parent_context";
    public static final String EXTRA_TOP_UP_WALLET_ID = "top_up_wallet_id";
    public static final String EXTRA_TOP_UP_AMOUNT = "top_up_amount";
    /**
     * WALLET_CONTEXT is set only when the launching activity is a WalletActivity. It switches the
     * action bar to wallet titles.
     */
    public static final int DEFAULT_CONTEXT = 0;
    public static final int WALLET_CONTEXT = 1;

    // -------------------------------------------------------------------------
    // Result extras
    // -------------------------------------------------------------------------
    public static final String EXTRA_PIN = "pin";
    /**
     * The cache is static and keyed by user ID. Every write clears it first, so it holds at most
     * one user's entry.
     */
    private static final Map<String, Boolean> hasPinMap = new HashMap<String, Boolean>();

    private int parentContext;

    private boolean setPin = false;
    /**
     * The value -1 marks "no top-up". Add-money mode needs both values above zero.
     */
    private Integer topUpAmount = -1;
    private Integer topUpWalletId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attach the current activity controller
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));

        setPin = getIntent().getBooleanExtra(EXTRA_SET_PIN, false);
        parentContext = getIntent().getIntExtra(EXTRA_PARENT_CONTEXT, DEFAULT_CONTEXT);
        topUpAmount = getIntent().getIntExtra(EXTRA_TOP_UP_AMOUNT, -1);
        topUpWalletId = getIntent().getIntExtra(EXTRA_TOP_UP_WALLET_ID, -1);

        Log.d(TAG, "onCreate " + setPin);
        // Add the first page
        if (setPin)
            addPage(new CreatePinPagePresenter(this, this));
        else
            addPage(new PinPagePresenter(this, getPagePresenterCallback()));
    }

    private com.welvotra.dairyqueen.mydq.model.Callback<String> getPagePresenterCallback() {
        com.welvotra.dairyqueen.mydq.model.Callback<String> cb = this;
        // For example, amount 500 and wallet 3 select the add-money callback. An amount of 0, or a
        // missing extra that reads as -1, keeps this activity as the callback.
        if (topUpAmount > 0 && topUpWalletId > 0) {
            cb = createAddMoneyCallback();
        }
        return cb;
    }

    public static void verifyPin(final Activity activity) {
        Log.d(TAG, "verifyPin");
        hasPin(activity, new com.welvotra.dairyqueen.mydq.model.Callback<Boolean>() {

            @Override
            public void onResult(Boolean hasPin) {
                Log.d(TAG, "onResult " + hasPin);
                // A null answer means the lookup failed. It is treated like having a PIN, so the
                // enter-PIN screen is shown rather than the create screen.
                if (hasPin == null || hasPin)
                    showVerifyPin(activity);
                else
                    showSetPin(activity);
            }
        });
    }

    public static void showSetPin(Activity activity) {
        Intent intent = new Intent(activity, VerifyPinActivity.class);
        if (activity instanceof WalletActivity) {
            intent.putExtra(EXTRA_PARENT_CONTEXT, WALLET_CONTEXT);
        }
        intent.putExtra(EXTRA_SET_PIN, true);
        activity.startActivityForResult(intent, REQUEST_VERIFY_PIN);
    }

    private static void showVerifyPin(Activity activity) {
        Intent intent = new Intent(activity, VerifyPinActivity.class);
        // No parent context is passed here, so the enter-PIN screen uses the default titles even
        // when launched from the wallet.
        intent.putExtra(EXTRA_SET_PIN, false);
        activity.startActivityForResult(intent, REQUEST_VERIFY_PIN);
    }

    public static void verifyPinWithAddMoney(Activity activity, int topUpAmount, int topUpWalletId) {
        Intent intent = new Intent(activity, VerifyPinActivity.class);
        intent.putExtra(EXTRA_SET_PIN, false);
        intent.putExtra(EXTRA_TOP_UP_AMOUNT, topUpAmount);
        intent.putExtra(EXTRA_TOP_UP_WALLET_ID, topUpWalletId);
        if (activity instanceof WalletActivity) {
            intent.putExtra(EXTRA_PARENT_CONTEXT, WALLET_CONTEXT);
        }
        activity.startActivityForResult(intent, REQUEST_VERIFY_PIN);
    }

    @Override
    public void onPageChanged(int index, PagePresenter presenter) {
        ActionBarPresenter actionBar = getActionBarPresenter();

        // Call base class
        super.onPageChanged(index, presenter);
        // The subtitle is cleared first so a subtitle from the previous page never carries over.
        actionBar.setSubTitle("");

        // Update action bar title
        if (parentContext == WALLET_CONTEXT
                && !(presenter instanceof CreateForgotPinPagePresenter)) {
            actionBar.setTitle(R.string.wallet_myWallet);
            if (topUpWalletId > 0 && topUpAmount > 0) {
                actionBar.setSubTitle(R.string.wallet_addMoney);
            } else if (presenter instanceof HasPageTitle) {
                actionBar.setSubTitle(((HasPageTitle) presenter).getPageTitle());
            }
        } else if (presenter instanceof HasPageTitle) {
            actionBar.setTitle(((HasPageTitle) presenter).getPageTitle());
        }
        // Refresh action bar
        actionBar.applyView();
    }

    // -------------------------------------------------------------------------
    // Has pin flag
    // -------------------------------------------------------------------------
    private static Boolean getHasPinCached() {
        User user = UserSettings.getUser();
        // Returns null when there is no user, the user ID is empty, or nothing is cached for that
        // ID.
        return user == null || StringUtils.isEmpty(user.getId()) ? null
                : hasPinMap.get(user.getId());

    }

    private static void setHasPinCached(Boolean hasPin) {
        User user = UserSettings.getUser();
        // The clear runs before the user check, so a write with no user or a null value still
        // empties the cache. The next hasPin call then asks the server.
        hasPinMap.clear();
        if (user == null || StringUtils.isEmpty(user.getId()))
            return;

        String userId = user.getId();
        if (hasPin != null)
            hasPinMap.put(userId, hasPin);
    }

    public static void hasPin(final Context context,
            final com.welvotra.dairyqueen.mydq.model.Callback<Boolean> callback) {
        // A cache hit calls back synchronously. A miss calls back later, when the server responds.
        Boolean hasPin = getHasPinCached();
        if (hasPin != null)
            callback.onResult(hasPin);
        else {
            SubscriberFacade.hasPin(
                    UserSettings.getToken(),
                    new DqOperationCallback<HasPinResponse>(context) {

                        @Override
                        protected void onResponse(HasPinResponse response) {
                            // A failed lookup is not cached, so the next call asks the server
                            // again.
                            if (response == null || !response.isOk())
                                callback.onResult(null);
                            else {
                                Boolean value = response.getData().isValue();
                                setHasPinCached(value);
                                // A null value from the server clears the cache, but the caller
                                // receives false, which leads to the set-PIN screen.
                                callback.onResult(value == null ? false : value);
                            }
                        }
                    });
        }
    }

    /**
     * Passing null here discards the cached answer and forces a fresh server lookup.
     */
    public static void setHasPin(Boolean hasPin) {
        setHasPinCached(hasPin);
    }

    private com.welvotra.dairyqueen.mydq.model.Callback<String> createAddMoneyCallback() {
        return new com.welvotra.dairyqueen.mydq.model.Callback<String>() {

            @Override
            public void onResult(String pin) {
                // A null or empty PIN cancels without contacting the wallet service.
                if (StringUtils.isEmpty(pin)) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    WalletService.addMoney(VerifyPinActivity.this,
                            pin,
                            topUpAmount,
                            topUpWalletId,
                            new WalletService.AddMoneyCallback() {
                                @Override
                                public void onSuccess() {
                                    // A successful top-up returns RESULT_OK with no PIN extra.
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                @Override
                                public void onFailure(WalletService.AddMoneyError error) {
                                    // On failure the activity stays open so the user can react.
                                    onAddMoneyError(error);
                                }
                            });
                }
            }
        };
    }

    private void onAddMoneyError(WalletService.AddMoneyError error) {
        // A locked account is handed to UserTools. An invalid PIN clears the PIN page for another
        // try. Other errors take no action here.
        if (error == WalletService.AddMoneyError.ACCOUNT_LOCKED) {
            UserTools.onAccountLocked(this);
        } else if (error == WalletService.AddMoneyError.INVALID_PIN) {
            PagePresenter presenter = getCurrentPresenter();
            if (presenter instanceof PinPagePresenter)
                ((PinPagePresenter) presenter).reset();
        }
    }

    // -------------------------------------------------------------------------
    // Callback implementation
    // -------------------------------------------------------------------------
    @Override
    public void onResult(String pin) {
        Log.d(TAG, "onResult " + (pin != null));
        // Set result
        int result = (pin == null ? RESULT_CANCELED : RESULT_OK);
        Intent intent = new Intent();
        // A successfully returned PIN marks the current user as having one, so the next verifyPin
        // skips the server.
        if (result == RESULT_OK)
            setHasPinCached(true);
        intent.putExtra(EXTRA_PIN, StringUtils.emptyIfNull(pin));
        setResult(result, intent);
        // Finish the activity
        finish();
        // Do transition
        if (result == RESULT_OK)
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        // When there is no earlier page to return to, onResult(null) cancels with an empty PIN.
        // This happens in add-money mode too.
        if (!showPreviousPage())
            onResult(null);
    }

    @Override
    protected boolean canGoBackAtIndex(int index) {
        // Back navigation is reported as allowed at every page index.
        return true;
    }
}
