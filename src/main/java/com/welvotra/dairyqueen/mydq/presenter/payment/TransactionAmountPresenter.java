/*
 * Shows the amount due for a transaction beside the wallet balance, under a heading that says
 * whether a reward, a coupon or no offer applies. When the balance is below the amount, a note
 * about adding cash appears. The constructor and refresh both run setupUi, which re-reads the
 * transaction and WalletMonitor each time. hideWalletBalance hides the balance row, and refresh
 * does not show it again.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class TransactionAmountPresenter extends Presenter {
    @UiField
    private LinearLayout lytWalletBalance;
    @UiField
    private LinearLayout lytAddCashNote;
    @UiField
    private TextView txtForThisOrder;
    @UiField
    private TextView txtTransactionAmount;
    @UiField
    private TextView txtWalletBalance;

    private final PaymentContext ctx;

    public TransactionAmountPresenter(final PaymentContext ctx) {
        super(ctx.getContext(), R.layout.presenter_transaction_amount);
        this.ctx = ctx;
        setupUi();
    }

    private boolean hasOffer() {
        return ctx.getStoreTransaction() != null && ctx.getStoreTransaction().getCouponId() != null;
    }

    /**
     * A missing transaction or amount counts as 0, so the amount shows as "$0.00".
     */
    private int getTransactionAmount() {
        return (ctx.getStoreTransaction() == null || ctx.getStoreTransaction().getAmount() == null) ? 0 : ctx.getStoreTransaction().getAmount();
    }

    /**
     * A null balance counts as 0, so any positive amount then shows the add-cash note.
     */
    private int getWalletBalance() {
        final Integer balance = WalletMonitor.getSvaAvailableBalance();
        return balance == null ? 0 : balance;
    }

    public void refresh() {
        setupUi();
    }

    public void hideWalletBalance() {
        lytWalletBalance.setVisibility(View.GONE);
    }

    private void setupUi() {
        final int transactionAmount = getTransactionAmount();
        final int walletBalance = getWalletBalance();
        if (hasOffer()) {
            // A null isReward falls back to the coupon wording.
            if (ctx.isReward() != null && ctx.isReward()) {
                txtForThisOrder.setText(R.string.payment_forOrderWithReward);
            } else {
                txtForThisOrder.setText(R.string.payment_forOrderWithCoupon);
            }
        } else {
            txtForThisOrder.setText(R.string.payment_forOrder);
        }
        txtTransactionAmount.setText(String.format("$%.2f", transactionAmount / 100.0f));
        txtWalletBalance.setText(String.format("$%.2f", walletBalance / 100.0f));
        // Compares cents: a balance of 500 against an amount of 725 shows the note, while equal
        // values hide it.
        if (walletBalance < transactionAmount) {
            lytAddCashNote.setVisibility(View.VISIBLE);
        } else {
            lytAddCashNote.setVisibility(View.GONE);
        }
    }
}
