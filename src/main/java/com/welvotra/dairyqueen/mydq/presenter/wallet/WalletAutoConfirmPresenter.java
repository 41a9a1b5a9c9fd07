/*
 * Shows a checkbox for automatic payment confirmation and keeps it in step with the server-side
 * preference. The box starts from the locally stored setting. Each toggle runs updatePreferences,
 * which sends the new value through PreferencesUpdater only when it differs from the stored one.
 * The stored setting changes only after a successful response, so it tracks what the server last
 * accepted, and a failed request puts the box back to the old value.
 */
package com.welvotra.dairyqueen.mydq.presenter.wallet;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class WalletAutoConfirmPresenter extends Presenter {

    @UiField
    private CheckBox chkAutoConfirm;

    public WalletAutoConfirmPresenter(Context context) {
        super(context, R.layout.presenter_wallet_autoconfirm);
        setupUi();
    }

    private void setupUi() {
        final boolean autoConfirm = AppSettings.getAutoConfirmPayments();
        // The state is applied before the listener is attached, so loading the initial value does
        // not send a request.
        chkAutoConfirm.setChecked(autoConfirm);
        chkAutoConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePreferences();
            }
        });
    }

    private void updatePreferences() {
        final boolean newAutoConfirm = chkAutoConfirm.isChecked();
        // Comparing against the stored setting rather than the box's previous state is what stops
        // loops: when the failure branch resets the box, this listener runs again, finds box and
        // setting equal, and sends nothing.
        final boolean oldAutoConfirm = AppSettings.getAutoConfirmPayments();
        if (newAutoConfirm != oldAutoConfirm) {
            final String token = UserSettings.getToken();
            PreferencesUpdater.create(token)
                    .setAutoConfirmPayments(newAutoConfirm).update(new DqOperationCallback<PreferencesResponse>(getContext()) {

                        @Override
                        protected void onResponse(PreferencesResponse response) {
                            if (response != null && response.isOk()) {
                                // The value is saved locally only after the server accepts it.
                                // newAutoConfirm is the value captured when this request was sent,
                                // not the box's current state.
                                AppSettings.setAutoConfirmPayments(newAutoConfirm);
                                AnalyticsUtils
                                        .createEvent(AnalyticsTypes.EventType.UPDATED_AUTO_CONFIRM)
                                        .addProperty(
                                                newAutoConfirm ? AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CONFIRM_ENABLE
                                                        : AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CONFIRM_DISABLE)
                                        .send();
                                EventBus.fire("event_preferences_updated");
                                // The box may have been toggled again while this request was
                                // pending; send its current state too.
                                if (chkAutoConfirm.isChecked() != newAutoConfirm) {
                                    updatePreferences();
                                }
                            } else {
                                Dialogs.showError(WalletAutoConfirmPresenter.this.getContext(),
                                        WalletAutoConfirmPresenter.this.getString(R.string.networkRequest_genericError));
                                // Puts the box back to the still-unchanged stored value. The
                                // listener fires, but it returns without sending a request,
                                // because box and setting now match.
                                chkAutoConfirm.setChecked(oldAutoConfirm);
                            }
                        }
                    });
        }
    }
}
