/*
 * Shows how many spoons the payment earned, and stays hidden until setEarnedSpoons supplies a
 * positive count. The constructor runs setupUi with a count of 0, so the view starts hidden, and
 * each later call rebuilds the text and padding.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;

public class ReceiptSpoonEarnedPresenter extends Presenter {
    @UiField
    private TextView txtEarnedSpoons;

    private int earnedSpoons = 0;

    private final PaymentContext ctx;

    public ReceiptSpoonEarnedPresenter(final PaymentContext ctx) {
        super(ctx.getContext(), R.layout.presenter_receipt_spoon_earned);
        this.ctx = ctx;
        setupUi();
    }

    private void setupUi() {
        // Top padding depends on whether money was paid: none when the paid amount is above zero,
        // and 14dp converted to pixels otherwise.
        if (earnedSpoons > 0) {
            if (ctx.getPaidAmount() > 0) {
                getView().setPadding(0, 0, 0, 0);
            } else {
                getView().setPadding(0, DpVisitor.toPixels(14.0f), 0, 0);
            }
            // A count of 1 uses the one-spoon string; any other positive count, such as 3, is
            // passed as the format argument of the N-spoon string.
            if (earnedSpoons == 1) {
                txtEarnedSpoons.setText(getString(R.string.payment_yourHaveEarnedOneSpoon));
            } else {
                txtEarnedSpoons.setText(getString(R.string.payment_yourHaveEarnedNSpoon, earnedSpoons));
            }
            getView().setVisibility(View.VISIBLE);
        } else {
            getView().setVisibility(View.GONE);
        }
    }

    public void setEarnedSpoons(int earnedSpoons) {
        this.earnedSpoons = earnedSpoons;
        setupUi();
    }
}
