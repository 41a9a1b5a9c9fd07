/*
 * Shows wallet balances on the receipt: the balance before payment, any auto top-up, and the new
 * balance worked out from the paid amount. Receipts without an offer get larger, bold amounts and
 * extra spacing. All values are computed once, at construction, from the payment context and the
 * previous balance passed in.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;

public class ReceiptWalletBalancePresenter extends Presenter {
    @UiField
    private TextView txtAutoTopUpLabel;
    @UiField
    private TextView txtPreviousBalanceLabel;
    @UiField
    private TextView txtNewBalanceLabel;
    @UiField
    private TextView txtAutoTopUpAmount;
    @UiField
    private TextView txtPreviousBalance;
    @UiField
    private TextView txtNewBalance;

    /**
     * In cents, as given by the caller; setupUi uses it for both the previous and the new balance.
     */
    private final int previousBalance;
    private final PaymentContext ctx;

    public ReceiptWalletBalancePresenter(final PaymentContext ctx, final int previousBalance) {
        super(ctx.getContext(), R.layout.presenter_receipt_wallet_balance);
        this.previousBalance = previousBalance;
        this.ctx = ctx;
        setupUi();
    }

    private boolean hasOffer() {
        return ctx.getStoreTransaction() != null && ctx.getStoreTransaction().getCouponId() != null;
    }

    private void setupUi() {
        if (ctx.getStoreTransaction() != null) {
            final int autoTopUpAmount = ctx.getAutoTopUpAmount();
            // Worked example in cents: previous 1000, paid 350 and top-up 500 give 1000 - 350 +
            // 500 = 1150, shown as "$11.50".
            final int newBalance = previousBalance - ctx.getPaidAmount() + autoTopUpAmount;
            // The top-up row appears only for a positive amount; 0 hides both the label and the
            // amount.
            if (autoTopUpAmount > 0) {
                txtAutoTopUpAmount.setText(String.format("$%.2f", autoTopUpAmount / 100.0f));
                txtAutoTopUpAmount.setVisibility(View.VISIBLE);
                txtAutoTopUpLabel.setVisibility(View.VISIBLE);
            } else {
                txtAutoTopUpAmount.setVisibility(View.GONE);
                txtAutoTopUpLabel.setVisibility(View.GONE);
            }
            txtPreviousBalance.setText(String.format("$%.2f", previousBalance / 100.0f));
            txtNewBalance.setText(String.format("$%.2f", newBalance / 100.0f));

            // Styling for receipts without an offer: padding values are in dp and converted by the
            // helpers, while text sizes 18 and 33 are in scaled pixels, the default unit of
            // setTextSize.
            if (!hasOffer()) {
                setTopPadding(getView(), 19);
                setTopPadding(txtNewBalanceLabel, 17);
                setTopPadding(txtAutoTopUpLabel, 17);
                setTopPadding(txtNewBalance, 4);
                setTopPadding(txtAutoTopUpAmount, 4);
                setTopPadding(txtPreviousBalance, 4);
                setBottomPadding(getView(), 4);
                setLightAvenir(txtPreviousBalance);
                setLightAvenir(txtNewBalance);
                setLightAvenir(txtAutoTopUpAmount);

                txtAutoTopUpLabel.setTextSize(18);
                txtPreviousBalanceLabel.setTextSize(18);
                txtNewBalanceLabel.setTextSize(18);
            }
        }
        // These run whatever the transaction state, so the previous-balance row is hidden in every
        // case, even though its text was set above.
        txtPreviousBalance.setVisibility(View.GONE);
        txtPreviousBalanceLabel.setVisibility(View.GONE);
    }

    /**
     * paddingInDp is converted to pixels, so 19 becomes 19dp at the device's density.
     */
    private void setTopPadding(View view, float paddingInDp) {
        view.setPadding(view.getPaddingLeft(), DpVisitor.toPixels(paddingInDp), view.getPaddingRight(), view.getPaddingBottom());
    }

    private void setBottomPadding(View view, float paddingInDp) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), DpVisitor.toPixels(paddingInDp));
    }

    /**
     * Sets the default family in bold by passing a null typeface, and a text size of 33sp.
     */
    private void setLightAvenir(TextView textView) {
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(33);
    }
}
