/*
 * Drives the wallet home page: a header showing the stored-value balance, one button that either
 * starts a payment or adds money, and a bottom section of action items. The constructor registers
 * for wallet-refresh and check-in events on the EventBus, builds the child presenters, sets the
 * button, then asks the wallet monitor to refresh. Balance and button updates reach the page
 * through those events. aboutToLeave unregisters the handler. Adding money first checks for a PIN
 * and either pushes the add-money page or opens PIN setup, whose verified result comes back
 * through onActivityResult.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.activities.VerifyPinActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletAutoConfirmPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletHasNoPinPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletHeaderPresenter;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.tools.ActivityTools;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;

public class WalletHomePagePresenter extends PagePresenter implements EventHandler, View.OnClickListener, WalletActionItemPresenter.Delegate {

    @SuppressWarnings("unused")
    private static final String TAG = WalletHomePagePresenter.class.getSimpleName();

    // ******************************************* Presenters ***************************************
    @UiField
    private FrameLayout frmHeader;
    /**
     * Its view is placed into frmHeader by setupUi, and its balance is updated by
     * onWalletRefreshed.
     */
    private final WalletHeaderPresenter walletHeaderPresenter;

    @UiField
    private LinearLayout lytBottomSection;
    /**
     * onItemClicked tells these three items apart by reference, so each must stay the single
     * instance built in the constructor.
     */
    private final WalletActionItemPresenter addMoneyItem;
    private final WalletActionItemPresenter transactionHistoryItem;
    private final WalletActionItemPresenter manageCardsItem;

    // ******************************************* Widgets ******************************************
    @UiField
    private Button btnPayOrAddMoney;

    // ******************************************* Setup Methods ************************************
    public WalletHomePagePresenter(Context ctx) {
        // refreshButton and setupUi use btnPayOrAddMoney and frmHeader right after this call, so
        // they rely on the super constructor having bound the UiField widgets.
        super(ctx, R.layout.page_dq_wallet);

        // Register for event
        EventBus.registerEventHandler("event_sva_wallet_refreshed", this);
        // Check-in, check-out, ready-to-check-in and outside-area events all lead to the same
        // button refresh, because only the Pay now enabled state depends on check-in.
        EventBus.registerEventHandler("event_checked_in", this);
        EventBus.registerEventHandler("event_checked_out", this);
        EventBus.registerEventHandler("event_ready_to_check_in", this);
        EventBus.registerEventHandler("event_outside_of_checkin_area", this);

        // Create presenters
        walletHeaderPresenter = new WalletHeaderPresenter(getContext());
        addMoneyItem = new WalletActionItemPresenter(getContext(), R.drawable.ic_add_money, R.string.wallet_addMoneyItem, false, this);
        transactionHistoryItem = new WalletActionItemPresenter(getContext(), R.drawable.ic_transaction_history, R.string.wallet_transactionHistoryItem, false, this);
        manageCardsItem = new WalletActionItemPresenter(getContext(), R.drawable.ic_manage_cards, R.string.wallet_manageCardsItem, true, this);

        // Init UI
        refreshButton();
        // setupUi calls onWalletRefreshed, which runs refreshButton again, so the button is set
        // twice during construction.
        setupUi();
        // The callback only reports failures; a successful refresh reaches this page through the
        // wallet-refreshed event.
        fetchWallets();
    }

    private void setupUi() {
        frmHeader.addView(walletHeaderPresenter.getView());
        btnPayOrAddMoney.setOnClickListener(this);

        // Shows the balance already cached in WalletMonitor, so the header is filled before
        // fetchWallets completes.
        onWalletRefreshed();
    }

    @Override
    public void onShow() {
        super.onShow();
        Log.d(TAG, "onShow");
        // Passes true every time, so each show rebuilds the auto-confirm view plus the three
        // action items; the no-PIN branch is not reached from here.
        setupBottomSection(true);
    }

    private void refreshButton() {
        Integer balance = WalletMonitor.getSvaAvailableBalance();
        // Example: a null or 0 balance gives Add money, always enabled; a balance of 500 gives Pay
        // now, enabled only while checked in.
        isButtonPayNow = balance != null && balance > 0;

        if (isButtonPayNow) {
            btnPayOrAddMoney.setText(R.string.wallet_btnPayNow);
            btnPayOrAddMoney.setEnabled(isCheckedIn());
        } else {
            btnPayOrAddMoney.setText(R.string.wallet_btnAddMoney);
            btnPayOrAddMoney.setEnabled(true);
        }
    }

    private boolean isCheckedIn() {
        LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();
        // Returns false when there is no monitor or the user is not logged in, which leaves Pay
        // now disabled.
        return locationMonitor != null
                && locationMonitor.isLoggedIn()
                && locationMonitor.getStatus() == LocationMonitor.Status.CHECKED_IN;
    }

    // ******************************************* Behavior *****************************************

    private void setupBottomSection(Boolean hasPin) {
        // Clearing first lets repeated onShow calls reuse the same item views without adding
        // duplicates; a new auto-confirm presenter is still created on each call.
        lytBottomSection.removeAllViews();

        // A null hasPin leaves the section empty.
        if (hasPin != null) {
            if (hasPin) {

                WalletAutoConfirmPresenter walletAutoConfirmPresenter = new WalletAutoConfirmPresenter(getContext());
                lytBottomSection.addView(walletAutoConfirmPresenter.getView());

                lytBottomSection.addView(addMoneyItem.getView());
                lytBottomSection.addView(transactionHistoryItem.getView());
                lytBottomSection.addView(manageCardsItem.getView());
            } else {

                WalletHasNoPinPresenter walletHasNoPinPresenter = new WalletHasNoPinPresenter(getContext());
                lytBottomSection.addView(walletHasNoPinPresenter.getView());
            }
        }
    }

    private void fetchWallets() {
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
        // Without a monitor, nothing is refreshed and no error is shown.
        if (walletMonitor != null) {
            walletMonitor.refresh(new DqOperationCallback<ListWalletWithBalanceResponse>(getContext()) {
                @Override
                protected void onResponse(ListWalletWithBalanceResponse response) {
                    if (response == null || !response.isOk()) {
                        Dialogs.showError(getContext(), getString(R.string.networkRequest_genericError));
                    }
                }
            });
        }
    }

    private void onWalletRefreshed() {
        // The header shows getSvaBalance, while refreshButton decides on getSvaAvailableBalance.
        walletHeaderPresenter.setBalance(WalletMonitor.getSvaBalance());
        refreshButton();
    }

    private void onCheckInStatusChanged() {
        refreshButton();
    }

    @Override
    public void handle(Event event) {
        if (event.is("event_sva_wallet_refreshed")) {
            onWalletRefreshed();
        } else if (event.is("event_checked_in")
                || event.is("event_checked_out")
                || event.is("event_outside_of_checkin_area")
                || event.is("event_ready_to_check_in")) {
            onCheckInStatusChanged();
        }
    }

    @Override
    public void aboutToLeave() {
        // After unregistering, later balance or check-in events no longer touch this page's views.
        super.aboutToLeave();
        // Un-register for event
        EventBus.unregisterEventHandler(this);

        // FIXME: Find the proper place for this event!
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLOSED_WALLET).send();
    }

    // ******************************************* User Events **************************************
    private boolean isButtonPayNow = false;

    @Override
    public void onClick(View v) {
        if (v == btnPayOrAddMoney) onPayOrAddMoneyClicked();
    }

    private void onPayOrAddMoneyClicked() {
        // isButtonPayNow holds the state chosen by the last refreshButton, so the click follows
        // the label the user sees.
        if (isButtonPayNow)
            onPayNowClicked();
        else
            onAddMoneyClicked();
    }

    private void onAddMoneyClicked() {
        // The PIN check answers through a callback; a null answer does nothing.
        VerifyPinActivity.hasPin(getContext(), new Callback<Boolean>() {
            @Override
            public void onResult(Boolean hasPin) {
                if (hasPin != null) {
                    if (hasPin)
                        pushPage(new WalletAddMoneyPagePresenter(getContext(), null));
                    else
                        createPin();
                }
            }
        });
    }

    private void onPayNowClicked() {
        PaymentActivity.initTransaction(getContext());
        // The hosting activity is finished right after the payment transaction is started.
        finishParentActivity();
    }

    private void onManageCardsClicked() {
        pushPage(new ManageWalletsPagePresenter(getContext(), null));
    }

    private void onTransactionHistoryClicked() {
        pushPage(new WalletTransactionsPagePresenter(getContext()));
    }

    @Override
    public void onItemClicked(WalletActionItemPresenter item) {
        if (item == addMoneyItem) onAddMoneyClicked();
        else if (item == transactionHistoryItem) onTransactionHistoryClicked();
        else if (item == manageCardsItem) onManageCardsClicked();
    }

    private void createPin() {
        // PIN setup is launched from the parent activity, so any result arrives in
        // onActivityResult.
        VerifyPinActivity.showSetPin(getParentActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful verification continues. Unlike the direct push in onAddMoneyClicked,
        // which passes null, this passes the "pin" extra to the add-money page.
        if (requestCode == VerifyPinActivity.REQUEST_VERIFY_PIN
                && resultCode == Activity.RESULT_OK) {

            ActivityTools.pushPageNotAnimated(getParentActivity(), new WalletAddMoneyPagePresenter(getContext(), data.getStringExtra("pin")));
        }
    }
}
