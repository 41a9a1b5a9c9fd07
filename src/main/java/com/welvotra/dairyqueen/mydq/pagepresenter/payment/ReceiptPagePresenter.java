/*
 * Builds the receipt shown after a payment completes and reports how many loyalty spoons it
 * earned. The constructor computes earned spoons from the old and new loyalty balances, then lays
 * out a vertical list whose rows depend on whether the transaction had a coupon and whether any
 * amount was paid. It listens for one wallets-refreshed event to recompute spoons from the wallet
 * monitor, then stops listening, and fires a wallet-updated event itself. The Done button and a
 * finished auto-reload setup both unregister the handler and close the parent activity.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.payment;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.AutoReloadActivity;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.presenter.payment.CouponBannerPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.CouponInfoPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.ReceiptAmountPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.ReceiptAmountWithOfferPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.ReceiptSettingsPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.ReceiptSpoonEarnedPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.ReceiptTransactionCompletedPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.ReceiptWalletBalancePresenter;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;

public class ReceiptPagePresenter extends AbstractPaymentPagePresenter
        implements PaymentActivity.Delegate, HasPageTitle, View.OnClickListener, EventHandler,
        ReceiptSettingsPresenter.Delegate {
    private static final String TAG = ReceiptPagePresenter.class.getSimpleName();

    /**
     * Loyalty balance before the payment; spoon counts are always measured from it.
     */
    private final int initialLoyaltyBalance;
    /**
     * Wallet balance passed in by the caller, shown by the wallet-balance row instead of a live
     * value.
     */
    private final int initialWalletBalance;

    private final ReceiptSpoonEarnedPresenter receiptSpoonEarnedPresenter;
    private final ReceiptSettingsPresenter receiptSettingsPresenter;

    private CouponBannerPresenter couponBannerPresenter;
    private CouponInfoPresenter couponInfoPresenter;

    @UiField
    private FrameLayout frmBanner;

    @UiField
    private LinearLayout lytContent;

    @UiField
    private Button btnDone;

    public ReceiptPagePresenter(final PaymentContext ctx, int initialLoyaltyBalance,
                                int newLoyaltyBalance, int initialWalletBalance) {
        super(ctx, R.layout.page_dq_coupon_receipt);
        this.initialLoyaltyBalance = initialLoyaltyBalance;
        this.initialWalletBalance = initialWalletBalance;

        receiptSpoonEarnedPresenter = new ReceiptSpoonEarnedPresenter(ctx);
        // Earned spoons never go negative: with initial 40 and new 55 it shows 15; with new 40 or
        // 38 it shows 0.
        if (newLoyaltyBalance > initialLoyaltyBalance) {
            receiptSpoonEarnedPresenter.setEarnedSpoons(newLoyaltyBalance - initialLoyaltyBalance);
        } else {
            receiptSpoonEarnedPresenter.setEarnedSpoons(0);
        }

        receiptSettingsPresenter = new ReceiptSettingsPresenter(ctx, this);

        // Registering before the wallet-updated event is fired means a refreshed event raised
        // after it reaches this page.
        EventBus.registerEventHandler("event_wallets_refreshed", this);
        setupUi();
        EventBus.fire("event_wallet_updated");
    }

    private void setupUi() {
        boolean hasOffer = hasOffer();
        int paidAmount = ctx.getPaidAmount();

        ReceiptTransactionCompletedPresenter transactionCompletedPresenter =
                new ReceiptTransactionCompletedPresenter(ctx);

        // May raise the spoon count above the constructor's value if the monitor already holds a
        // higher loyalty balance.
        refreshSpoonsEarned();
        // Row order with an offer: amount with offer (or coupon info when nothing was paid),
        // completed, divider when paid, balance; without an offer: balance, full-width divider,
        // amount, completed. With an offer and paidAmount 0 only coupon info and completed appear,
        // since the divider and the balance both need a positive amount.
        if (hasOffer) {
            couponBannerPresenter = new CouponBannerPresenter(ctx);
            frmBanner.addView(couponBannerPresenter.getView());

            if (paidAmount > 0) {
                addWithLeftRightMargins(new ReceiptAmountWithOfferPresenter(ctx));
            } else {
                // couponInfoPresenter is created only on this path, so it stays null otherwise and
                // refreshCouponSection checks for that.
                couponInfoPresenter = new CouponInfoPresenter(ctx);
                addWithLeftRightMargins(couponInfoPresenter);
            }

            addWithLeftRightMargins(transactionCompletedPresenter);

            if (paidAmount > 0) {
                addHorizontalLine();
            }

            addWalletBalanceView();
        } else {
            addWalletBalanceView();
            addFullScreenHorizontalLine();
            addWithLeftRightMargins(new ReceiptAmountPresenter(ctx));
            addWithLeftRightMargins(transactionCompletedPresenter);
        }

        // Both layouts end with the spoons row and the settings row, the latter added without
        // margins.
        addWithLeftRightMargins(receiptSpoonEarnedPresenter);
        lytContent.addView(receiptSettingsPresenter.getView());

        btnDone.setOnClickListener(this);

        retrieveCoupon(new Runnable() {
            @Override
            public void run() {
                refreshCouponSection();
            }
        });
    }

    private void addWithLeftRightMargins(View view) {
        int margin = DpVisitor.toPixels(16.0f);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; 16 dp margins go on left and
        // right only.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(margin, 0, margin, 0);
        lytContent.addView(view, lp);
    }

    private void addWithLeftRightMargins(Presenter presenter) {
        addWithLeftRightMargins(presenter.getView());
    }

    private void addWalletBalanceView() {
        // Skipped when nothing was paid, so coupon-only receipts show no wallet balance.
        if (ctx.getPaidAmount() > 0) {
            ReceiptWalletBalancePresenter receiptWalletBalancePresenter =
                    new ReceiptWalletBalancePresenter(ctx, initialWalletBalance);
            addWithLeftRightMargins(receiptWalletBalancePresenter);
        }
    }

    private boolean hasOffer() {
        return ctx.getStoreTransaction() != null
                && ctx.getStoreTransaction().getCouponId() != null;
    }

    private void addHorizontalLine() {
        View view = new View(getContext());
        // A 1 dp tall grey divider, inset 16 dp on both sides with 11 dp above and 18 dp below;
        // the full-width variant below has no margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DpVisitor.toPixels(1.0f));
        lp.setMargins(DpVisitor.toPixels(16.0f), DpVisitor.toPixels(11.0f), DpVisitor.toPixels(16.0f), DpVisitor.toPixels(18.0f));
        view.setBackgroundColor(getResources().getColor(R.color.extra_light_grey));
        lytContent.addView(view, lp);
    }

    private void addFullScreenHorizontalLine() {
        View view = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpVisitor.toPixels(1.0f));
        view.setBackgroundColor(getResources().getColor(R.color.extra_light_grey));
        lytContent.addView(view, lp);
    }

    private void refreshCouponSection() {
        if (couponBannerPresenter != null) {
            couponBannerPresenter.refresh();
        }

        if (couponInfoPresenter != null) {
            couponInfoPresenter.refresh();
        }
    }

    @Override
    public void onTransactionCanceled() {
    }

    @Override
    public void onTransactionPending() {
    }

    @Override
    public String getPageTitle() {
        // Same title rule as the processing page: a null isReward counts as a coupon.
        return hasOffer()
                ? ctx.isReward() != null && ctx.isReward() ? getString(R.string.payment_redeemReward) : getString(R.string.payment_redeemCoupon)
                : getString(R.string.wallet_myWallet);
    }

    private void onDoneClicked() {
        // Unregisters in case the refreshed event never came, so the bus no longer holds this page
        // once it closes.
        EventBus.unregisterEventHandler(this);
        finishParentActivity();
    }

    @Override
    public void onClick(View v) {
        if (v == btnDone) {
            onDoneClicked();
        }
    }

    private void refreshSpoonsEarned() {
        Integer loyaltyAvailableBalance = WalletMonitor.getLoyaltyAvailableBalance();
        // Only overwrites when the live balance is higher: initial 40 and monitor 52 gives 12; a
        // null or lower balance keeps the current value.
        if (loyaltyAvailableBalance != null && loyaltyAvailableBalance > initialLoyaltyBalance) {
            receiptSpoonEarnedPresenter.setEarnedSpoons(loyaltyAvailableBalance - initialLoyaltyBalance);
        }
    }

    @Override
    public void handle(Event event) {
        // Handles the first refreshed event only; unregistering right after means later refreshes
        // leave the count as it is.
        if (event.is("event_wallets_refreshed")) {
            refreshSpoonsEarned();
            EventBus.unregisterEventHandler(this);
        }
    }

    @Override
    public void onChangeAutoReloadRequest(boolean autoReloadValue) {
        // Called by the settings presenter, which was given this page as its delegate; a result
        // with REQUEST_AUTO_RELOAD is handled in onActivityResult below.
        AutoReloadActivity.setupAutoReload(getParentActivity(), autoReloadValue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the auto-reload setup screen
        if (requestCode == AutoReloadActivity.REQUEST_AUTO_RELOAD) {
            // A locked account goes to the account-locked handling, and RESULT_DONE closes the
            // activity. Any other result re-reads the receipt settings.
            if (resultCode == VerifyPasswordActivity.RESULT_ACCOUNT_LOCKED) {
                UserTools.onAccountLocked(getParentActivity());
            } else if (resultCode == AutoReloadActivity.RESULT_DONE) {
                // Same teardown as Done: stop listening, then close the activity.
                EventBus.unregisterEventHandler(this);
                finishParentActivity();
            } else {
                receiptSettingsPresenter.refresh();
            }
        }
    }
}
