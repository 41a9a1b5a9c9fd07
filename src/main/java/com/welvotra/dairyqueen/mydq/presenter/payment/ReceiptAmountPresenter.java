/*
 * Inflates the receipt amount layout and, once built, writes the paid amount from the payment
 * context as a dollar string.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class ReceiptAmountPresenter extends Presenter {
    @UiField
    private TextView txtPaidAmount;

    private final PaymentContext ctx;

    public ReceiptAmountPresenter(final PaymentContext ctx) {
        super(ctx.getContext(), R.layout.presenter_receipt_amount_without_offer);
        this.ctx = ctx;
        setupUi();
    }

    private void setupUi() {
        // Without a store transaction nothing is set, so the text view keeps whatever the layout
        // gives it.
        if (ctx.getStoreTransaction() != null) {
            // The paid amount is in cents: 1250 / 100.0f gives 12.5, which formats as "$12.50".
            txtPaidAmount.setText(String.format("$%.2f", ctx.getPaidAmount() / 100.0f));
        }
    }
}
