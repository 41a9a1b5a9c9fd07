/*
 * Adds money to the stored-value wallet balance. The page hosts three sub-presenters: a balance
 * header, an amount selector and a card selector. It repaints them now and again on each
 * "event_sva_wallet_refreshed" event. Add Money either calls WalletService directly with the PIN
 * handed to the constructor, or sends the amount and card to the PIN screen and handles that
 * screen's result in onActivityResult. A processing flag blocks repeat taps until a callback or
 * that result clears it.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.VerifyPinActivity;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletCreditCardSelectorPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletHeaderPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletSelectAmountPresenter;
import com.welvotra.dairyqueen.mydq.service.WalletService;
import com.welvotra.dairyqueen.mydq.tools.ActivityTools;
import com.welvotra.dairyqueen.mydq.tools.LocationTools;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class WalletAddMoneyPagePresenter extends PagePresenter implements EventHandler, View.OnClickListener, WalletCreditCardSelectorPresenter.Delegate {
    private static final String TAG = WalletAddMoneyPagePresenter.class.getSimpleName();

    @UiField
    private LinearLayout lytBottomSection;
    @UiField
    private FrameLayout frmHeader;
    @UiField
    private Button btnAddMoney;
    @UiField
    private Button btnCancel;

    private final WalletHeaderPresenter walletHeaderPresenter;
    private final WalletSelectAmountPresenter walletSelectAmountPresenter;
    private final WalletCreditCardSelectorPresenter walletCreditCardSelectorPresenter;

    /**
     * PIN given by the caller. When it is null or empty, Add Money goes through the PIN screen
     * instead of the service call. An INVALID_PIN failure clears it, so the next attempt takes
     * that path too.
     */
    private String pin = null;
    /**
     * Set when a submission starts and cleared in both service callbacks and on the PIN request
     * result. While it is set, further Add Money taps do nothing.
     */
    private boolean processing = false;

    public WalletAddMoneyPagePresenter(Context context, String pin) {
        super(context, R.layout.page_wallet_add_money);
        this.pin = pin;

        walletHeaderPresenter = new WalletHeaderPresenter(getContext());
        walletSelectAmountPresenter = new WalletSelectAmountPresenter(getContext());
        walletCreditCardSelectorPresenter = new WalletCreditCardSelectorPresenter(getContext(), this);

        // Registered before setupUi runs and removed in aboutToLeave. Without that removal,
        // refresh events would keep reaching this page after it is gone.
        EventBus.registerEventHandler("event_sva_wallet_refreshed", this);
        setupUi();
    }

    private void setupUi() {
        btnCancel.setOnClickListener(this);
        btnAddMoney.setOnClickListener(this);

        frmHeader.addView(walletHeaderPresenter.getView());
        lytBottomSection.addView(walletSelectAmountPresenter.getView());
        lytBottomSection.addView(walletCreditCardSelectorPresenter.getView());
        // Fills the page at once from the cached balance and cards, rather than waiting for the
        // first refresh event.
        onWalletRefreshed();
    }

    private void onWalletRefreshed() {
        walletHeaderPresenter.setBalance(WalletMonitor.getSvaBalance());

        walletCreditCardSelectorPresenter.refresh();
        // Marks the card whose id matches the auto-reload wallet, or passes null when auto top-up
        // is off.
        walletCreditCardSelectorPresenter.setAutoReloadById(getAutoReloadWalletId());

        // Falls back to selectSingle only when the refresh left no card selected.
        if (walletCreditCardSelectorPresenter.getSelected() == null) {
            walletCreditCardSelectorPresenter.selectSingle();
        }
    }

    private Integer getAutoReloadWalletId() {
        return WalletMonitor.isAutoTopUpEnabled() ? AppSettings.getAutoTopUpWalletId() : null;
    }

    @Override
    public void handle(Event event) {
        if (event.is("event_sva_wallet_refreshed")) {
            onWalletRefreshed();
        }
    }

    @Override
    public void aboutToLeave() {
        super.aboutToLeave();
        // Pairs with the registration in the constructor.
        EventBus.unregisterEventHandler(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancel) {
            getParentActivity().onBackPressed();
        } else if (v == btnAddMoney) {
            onAddMoneyPressed();
        }
    }

    private void onAddMoneyPressed() {
        int amount = walletSelectAmountPresenter.getSelectedAmount();
        Wallet creditCard = walletCreditCardSelectorPresenter.getSelected();

        // All four checks must pass, otherwise the tap is silently ignored. For example, amount 0,
        // no card, or a card whose id is null does nothing.
        if (!processing && amount > 0 && creditCard != null && creditCard.getId() != null ) {
            processing = true;

            // With no PIN in hand, the amount and card id go to the PIN screen, whose result comes
            // back as request VerifyPinActivity.REQUEST_VERIFY_PIN.
            if (StringUtils.isEmpty(pin)) {
                VerifyPinActivity.verifyPinWithAddMoney(getParentActivity(), amount, creditCard.getId());
            } else {
                addMoneyWithPin(amount, creditCard, pin);
            }
        }
    }

    private void addMoneyWithPin(int amount, Wallet creditCard, String pin) {
        WalletService.addMoney(getContext(), pin, amount, creditCard, new WalletService.AddMoneyCallback() {
            @Override
            public void onSuccess() {
                processing = false;
                // Leaves the page once the money is added.
                getParentActivity().onBackPressed();
            }

            @Override
            public void onFailure(WalletService.AddMoneyError error) {
                processing = false;

                if (error != null) {
                    // A null error or any error other than the two handled ones only resets
                    // processing.
                    switch (error) {
                        case ACCOUNT_LOCKED:
                            onAccountLocked();
                            break;

                        case INVALID_PIN:
                            onInvalidPin();
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }

    private void onAccountLocked() {
        UserTools.onAccountLocked(getParentActivity());
    }

    private void onInvalidPin() {
        // With the PIN cleared and processing already reset in onFailure, the retry passes the
        // guard and opens the PIN screen.
        pin = null;
        onAddMoneyPressed();
    }

    @Override
    public void onCreditCardSelected(Wallet wallet) {
        // Add Money is usable only while some card is selected.
        btnAddMoney.setEnabled(wallet != null);
    }

    @Override
    public void onEditCreditCardSelected(Wallet wallet) {}

    @Override
    public void onDeleteCreditCardSelected(Wallet wallet) {}

    @Override
    public void onAddCreditCardSelected() {
        LocationTools.checkParticipatingLocations(getParentActivity(), new Callback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                // A null result counts as false, so the add-card page opens only on an explicit
                // true.
                if ((result != null) && result) {
                    pushPage(new WalletAddCreditCardPagePresenterUX(getContext()));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VerifyPinActivity.REQUEST_VERIFY_PIN) {
            // Reset for every result code, so a cancelled PIN screen lets the user tap again.
            processing = false;

            if (resultCode == Activity.RESULT_OK) {
                // On success this page leaves without animation and makes no add-money call
                // itself.
                ActivityTools.showPreviousPageNotAnimated(getParentActivity());

            } else if (resultCode == VerifyPasswordActivity.RESULT_ACCOUNT_LOCKED) {
                // The result code is passed on to logout.
                UserTools.logout(getParentActivity(), resultCode);
            }
        }
    }
}
