/*
 * Builds the receipt block shown when an offer was used: the paid amount as dollars, plus an
 * approval line that names either a reward or a coupon redemption.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class ReceiptAmountWithOfferPresenter extends Presenter {
    @UiField
    private TextView txtApproved;
    @UiField
    private TextView txtPaidAmount;

    private final PaymentContext ctx;

    public ReceiptAmountWithOfferPresenter(final PaymentContext ctx) {
        super(ctx.getContext(), R.layout.presenter_receipt_amount_with_offer);
        this.ctx = ctx;
        setupUi();
    }

    private void setupUi() {
        // Nothing is set when there is no store transaction, so both text views keep their layout
        // text.
        if (ctx.getStoreTransaction() != null) {
            txtPaidAmount.setText(String.format("$%.2f", ctx.getPaidAmount() / 100.0f));
            // isReward is a nullable Boolean, so it is null-checked before unboxing; null counts
            // as false and gives the coupon message.
            if (ctx.isReward() != null && ctx.isReward()) {
                txtApproved.setText(R.string.payment_receiptRewardRedemptionApproved);
            } else {
                txtApproved.setText(R.string.payment_receiptCouponRedemptionApproved);
            }
        }
    }
}
