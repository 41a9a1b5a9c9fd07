/*
 * Shows receipt checkboxes for auto-confirming payments and for auto-reload, and hides itself
 * entirely when the transaction amount is zero. Ticking auto-confirm sends a preference update to
 * the server. On success the local setting is saved, an analytics event is sent and a
 * preferences-updated event is fired. On failure an error dialog is shown. In both cases refresh
 * resets the checkboxes from WalletMonitor. Auto-reload changes are handed to the Delegate
 * instead. A flag blocks listener calls while refresh sets checkbox states in code.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class ReceiptSettingsPresenter extends Presenter implements CompoundButton.OnCheckedChangeListener {
    @UiField
    private LinearLayout lytAutoConfirm;
    @UiField
    private LinearLayout lytAutoReload;
    @UiField
    private CheckBox chkAutoConfirm;
    @UiField
    private CheckBox chkAutoReload;

    /**
     * True only while refresh runs, so that setChecked calls made in code do not reach
     * onCheckedChanged and start another server update.
     */
    private boolean ignoreCheckStateChangedEvent = false;

    /**
     * Receives the user's auto-reload choice; this presenter does not change that setting itself.
     */
    public interface Delegate {
        void onChangeAutoReloadRequest(boolean enabled);
    }

    private final PaymentContext ctx;
    private final Delegate delegate;

    public ReceiptSettingsPresenter(final PaymentContext ctx, final Delegate delegate) {
        super(ctx.getContext(), R.layout.presenter_wallet_receipt_settings);
        this.ctx = ctx;
        this.delegate = delegate;
        setupUi();
    }

    private void setupUi() {
        // A zero amount hides the whole view, and no checkbox then gets a listener.
        if (ctx.getTransactionAmount() == 0) {
            getView().setVisibility(View.GONE);
        } else {
            // Auto-confirm is offered only while it is off: once it is enabled its row is hidden,
            // so it cannot be switched off from here.
            if (WalletMonitor.isAutoConfirmEnabled()) {
                lytAutoConfirm.setVisibility(View.GONE);
            } else {
                chkAutoConfirm.setChecked(false);
                chkAutoConfirm.setOnCheckedChangeListener(this);
            }

            // The auto-reload row is hidden in every non-zero case; refresh only updates rows that
            // are still visible.
            lytAutoReload.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        ignoreCheckStateChangedEvent = true;
        // Only visible rows are synced, so the checkbox of a hidden row is left untouched.
        if (lytAutoConfirm.getVisibility() == View.VISIBLE) {
            chkAutoConfirm.setChecked(WalletMonitor.isAutoConfirmEnabled());
        }
        if (lytAutoReload.getVisibility() == View.VISIBLE) {
            chkAutoReload.setChecked(WalletMonitor.isAutoTopUpEnabled());
        }
        ignoreCheckStateChangedEvent = false;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (ignoreCheckStateChangedEvent == false) {
            if (buttonView == chkAutoConfirm) {
                onAutoConfirmClicked();
            } else if (buttonView == chkAutoReload) {
                onAutoReloadClicked();
            }
        }
    }

    private void onAutoReloadClicked() {
        if (delegate != null) {
            delegate.onChangeAutoReloadRequest(chkAutoReload.isChecked());
        }
    }

    private void onAutoConfirmClicked() {
        final boolean newAutoConfirm = chkAutoConfirm.isChecked();
        final boolean oldAutoConfirm = WalletMonitor.isAutoConfirmEnabled();
        // The server call runs only when the box differs from the current setting, so an unchanged
        // value sends no request.
        if (newAutoConfirm != oldAutoConfirm) {
            PreferencesUpdater.create(UserSettings.getToken()).setAutoConfirmPayments(newAutoConfirm).update(new DqOperationCallback<PreferencesResponse>(getContext()) {
                @Override
                protected void onResponse(final PreferencesResponse response) {
                    if (response != null && response.isOk()) {
                        AppSettings.setAutoConfirmPayments(newAutoConfirm);
                        AnalyticsUtils
                                .createEvent(AnalyticsTypes.EventType.UPDATED_AUTO_CONFIRM)
                                .addProperty(newAutoConfirm ?
                                        AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CONFIRM_ENABLE :
                                        AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CONFIRM_DISABLE)
                                .send();
                        EventBus.fire("event_preferences_updated");
                    } else {
                        Dialogs.showError(ReceiptSettingsPresenter.this.getContext(),
                                ReceiptSettingsPresenter.this.getString(R.string.networkRequest_genericError));
                    }

                    // Runs after both success and failure; it re-reads WalletMonitor so the
                    // checkbox matches the current setting, and because refresh sets the flag, it
                    // does not trigger another request.
                    ReceiptSettingsPresenter.this.refresh();
                }
            });
        }
    }
}
