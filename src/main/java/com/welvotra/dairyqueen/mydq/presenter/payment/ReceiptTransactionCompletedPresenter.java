/*
 * Shows when the payment finished and its transaction code, wording the line as "redeemed" or
 * "completed". All values are read from the payment context once, at construction. Spacing around
 * the code changes with whether money was paid, and the timestamp uses a long date pattern without
 * seconds.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.factory.DateFormatFactory;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;

import java.text.DateFormat;
import java.util.Date;

public class ReceiptTransactionCompletedPresenter extends Presenter {
    @UiField
    private TextView txtCompletedOn;
    @UiField
    private TextView txtTransactionCode;

    /**
     * Each presenter keeps its own formatter, used only through getCompletedOn during setupUi.
     */
    private final DateFormat df = DateFormatFactory.getDateFormat(DateFormatFactory.DatePattern.LONG_WITHOUT_SECONDS);

    private final PaymentContext ctx;

    public ReceiptTransactionCompletedPresenter(final PaymentContext ctx) {
        super(ctx.getContext(), R.layout.presenter_receipt_transaction_completed);
        this.ctx = ctx;
        setupUi();
    }

    /**
     * Redeemed means an offer was applied and nothing was paid: the coupon id is set and the paid
     * amount is 0 or less. A coupon with 150 paid counts as completed instead.
     */
    private boolean isRedeemed() {
        return ctx.getStoreTransaction() != null &&
                ctx.getStoreTransaction().getCouponId() != null &&
                ctx.getPaidAmount() <= 0;
    }

    private void setupUi() {
        if (isRedeemed()) {
            txtCompletedOn.setText(getString(R.string.payment_redeemedOn, getCompletedOn()));
        } else {
            txtCompletedOn.setText(getString(R.string.payment_completedOn, getCompletedOn()));
        }
        // With money paid, the code gets 13dp top and 16dp bottom padding; otherwise it gets 18dp
        // top and keeps the layout's bottom padding.
        if (ctx.getPaidAmount() > 0) {
            setTopPadding(txtTransactionCode, DpVisitor.toPixels(13.0f));
            setBottomPadding(txtTransactionCode, DpVisitor.toPixels(16.0f));
        } else {
            setTopPadding(txtTransactionCode, DpVisitor.toPixels(18.0f));
        }

        // Without a transaction id the text view keeps its layout text.
        if (ctx.getStoreTransaction() != null && ctx.getStoreTransaction().getTransactionId() != null) {
            txtTransactionCode.setText(ctx.getStoreTransaction().getTransactionId().toString());
        }
    }

    /**
     * Changes one side only, keeping the other three paddings as they are.
     */
    private void setTopPadding(View view, int topPadding) {
        view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom());
    }

    private void setBottomPadding(View view, int bottomPadding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
    }

    /**
     * Returns an empty string when there is no transaction or no timestamp, so the line shows the
     * label with a blank date. lastUpdated is read as milliseconds since the epoch by Date.
     */
    private String getCompletedOn() {
        return (ctx.getStoreTransaction() == null || ctx.getStoreTransaction().getLastUpdated() == null) ? "" :
                df.format(new Date(ctx.getStoreTransaction().getLastUpdated()));
    }
}
