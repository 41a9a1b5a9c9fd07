/*
 * Shows the wallet balance with its refresh date, plus a button that asks the WalletMonitor to
 * reload wallet data. setBalance formats the amount from cents and reads the date from
 * WalletVisitor at call time. The refresh callback here only reports failure with an error dialog,
 * and nothing in this class updates the balance after a successful refresh.
 */
package com.welvotra.dairyqueen.mydq.presenter.wallet;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.visitor.WalletVisitor;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class WalletHeaderPresenter extends Presenter implements View.OnClickListener {

    @UiField
    private TextView txtBalance;
    @UiField
    private TextView txtRefreshDate;
    @UiField
    private ImageButton btnRefresh;

    public WalletHeaderPresenter(Context context) {
        super(context, R.layout.presenter_wallet_header);
        setupUi();
    }

    private void setupUi() {
        // The button starts hidden; its listener is attached regardless.
        hideRefreshButton();
        btnRefresh.setOnClickListener(this);
    }

    public void setBalance(Integer balance) {
        final String refreshDate = WalletVisitor.getRefreshDate();
        if (balance != null) {
            // The balance is in cents: 1234 becomes 12.34 and is shown as "$12.34", with the
            // format rounding to two places.
            float balanceValue = balance.intValue() / 100.0f;
            txtBalance.setText(String.format("$%.2f", balanceValue));
            txtRefreshDate.setText(getString(R.string.wallet_asOf, refreshDate));
        } else {
            // A null balance blanks both the amount and the date line.
            txtBalance.setText("");
            txtRefreshDate.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnRefresh) {
            onRefreshClicked();
        }
    }

    public void hideRefreshButton() {
        btnRefresh.setVisibility(View.GONE);
    }

    private void onRefreshClicked() {
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
        // Without a monitor the click does nothing.
        if (walletMonitor != null) {

            walletMonitor.requestRefresh(new DqOperationCallback<ListWalletWithBalanceResponse>(getContext()) {
                @Override
                protected void onResponse(ListWalletWithBalanceResponse response) {
                    if (response == null || !response.isOk()) {
                        Dialogs.showError(WalletHeaderPresenter.this.getContext(),
                                WalletHeaderPresenter.this.getString(R.string.networkRequest_genericError));
                    }
                }
            });

        }
    }
}
