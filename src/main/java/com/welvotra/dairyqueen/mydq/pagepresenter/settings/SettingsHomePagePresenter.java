/*
 * Runs the settings page: it shows three check boxes seeded from AppSettings and two buttons that
 * open the password check before a PIN or password change. Changed check boxes are compared with
 * snapshots in updateSettings, which writes them to AppSettings, sends them to the server and
 * fires a preferences event. That save runs when the page is left with a user signed in, and again
 * on logout, where the logout waits for it. The changePin flag links a button click to the later
 * activity result, so it must be set before the password screen opens.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.model.gateway.User;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.tools.ActivityTools;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.trait.HasOnLogoutHandler;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class SettingsHomePagePresenter extends PagePresenter implements View.OnClickListener, HasOnLogoutHandler {

    private static final String TAG = SettingsHomePagePresenter.class.getSimpleName();

    @UiField
    private ImageView imgChangePin;
    @UiField
    private ImageView imgChangePassword;

    @UiField
    private CheckBox chkAutoCheckIn;
    @UiField
    private CheckBox chkVibrateOnCheckIn;
    @UiField
    private CheckBox chkKeepMeSignedIn;

    /**
     * Field initializers run after the super constructor and before setupUI, so the boxes start
     * from the stored values and these snapshots equal them until the first save.
     */
    private boolean prevIsAutoCheckIn = AppSettings.getAutoCheckIn();
    private boolean prevIsVibrateOnCheckIn = AppSettings.getVibrateAtCheckIn();
    private boolean prevKeepMeSignedIn = AppSettings.getSavePin();
    /**
     * Read only in onPasswordVerified, after the password screen returns, to choose between the
     * PIN page and the password page.
     */
    private boolean changePin = false;

    public SettingsHomePagePresenter(Context context) {
        super(context, R.layout.page_settings_home);
        // setupUI uses the @UiField views, so it is called only after the super constructor has
        // run.
        setupUI();
    }

    private void setupUI() {
        imgChangePin.setOnClickListener(this);
        imgChangePassword.setOnClickListener(this);

        chkAutoCheckIn.setChecked(prevIsAutoCheckIn);
        chkKeepMeSignedIn.setChecked(prevKeepMeSignedIn);
        chkVibrateOnCheckIn.setChecked(prevIsVibrateOnCheckIn);
    }

    @Override
    public void onClick(View v) {
        // The views are compared by identity, so only these two image views react; any other view
        // is ignored.
        if (v == imgChangePin) {
            onChangePinClicked();
        } else if (v == imgChangePassword) {
            onChangePasswordClicked();
        }
    }

    @Override
    public void aboutToLeave() {
        // With no signed-in user nothing is saved or tracked. The save uses a null callback
        // because nothing waits for it here.
        if (UserSettings.getUser() != null) {
            updateSettings(null);
    
            // [Analytics] Tag: Closed personal settings
            AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLOSED_PERSONAL_SETTINGS).send();
        }

        // Runs after the save, so the page's own state is read before the base class handles
        // leaving.
        super.aboutToLeave();
    }

    private void onChangePinClicked() {
        // Must be set before the password screen starts, since the result arrives later through
        // onActivityResult.
        changePin = true;
        VerifyPasswordActivity.verifyPassword(getParentActivity(), getString(R.string.settings_change_pin_title), "",
                true);
    }

    private void onChangePasswordClicked() {
        changePin = false;
        VerifyPasswordActivity.verifyPassword(getParentActivity(), getString(R.string.settings_change_password_title), "",
                getString(R.string.settings_enterCurrentPassword), true);
    }

    /**
     * Each changed switch is written to the PreferencesUpdater and to AppSettings, and its
     * snapshot is moved. A second call (aboutToLeave, then onLogout) therefore sends nothing. All
     * changes go out in one update() call, answered to the callback (which may be null); returns
     * whether it was sent.
     */
    private boolean updateSettings(DqOperationCallback<PreferencesResponse> callback) {
        // A new updater is built on each call with the current token; it is only sent if some box
        // changed.
        final PreferencesUpdater preferencesUpdater = PreferencesUpdater.create(UserSettings.getToken());
        boolean needUpdate = false;
        // Only a change of the auto check-in box leads to the analytics event and the location
        // monitor call below.
        boolean needToTrackCheckInSettingsSaved = false;

        if (prevIsAutoCheckIn != chkAutoCheckIn.isChecked()) {
            preferencesUpdater.setAutoCheckIn(chkAutoCheckIn.isChecked());
            AppSettings.setAutoCheckIn(chkAutoCheckIn.isChecked());

            needToTrackCheckInSettingsSaved = true;
            prevIsAutoCheckIn = chkAutoCheckIn.isChecked();
            needUpdate = true;
        }

        if (prevIsVibrateOnCheckIn != chkVibrateOnCheckIn.isChecked()) {
            prevIsVibrateOnCheckIn = chkVibrateOnCheckIn.isChecked();

            preferencesUpdater.setVibrateOnCheckIn(chkVibrateOnCheckIn.isChecked());
            AppSettings.setVibrateAtCheckIn(chkVibrateOnCheckIn.isChecked());

            needUpdate = true;
        }

        if (prevKeepMeSignedIn != chkKeepMeSignedIn.isChecked()) {
            prevKeepMeSignedIn = chkKeepMeSignedIn.isChecked();

            preferencesUpdater.setKeepMeSignedIn(chkKeepMeSignedIn.isChecked());
            AppSettings.setSavePin(chkKeepMeSignedIn.isChecked());

            needUpdate = true;
        }

        if (needUpdate) {
            // The callback is null when called from aboutToLeave and non-null from onLogout.
            preferencesUpdater.update(callback);

            if (needToTrackCheckInSettingsSaved) {
                final User user = UserSettings.getUser();

                // AppSettings.getAutoCheckIn is read after it was set, so the event reports the
                // new state, e.g. enable after the box goes from unchecked to checked.
                if (user != null && !StringUtils.isEmpty(user.getId())) {
                    // [Analytics] Tag: Updated Auto Checkin
                    AnalyticsUtils.createEvent(AnalyticsTypes.EventType.UPDATED_AUTO_CHECKIN, user.getId())
                            .addProperty(AppSettings.getAutoCheckIn() ?
                                    AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CHECKIN_ENABLE :
                                    AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CHECKIN_DISABLE)
                            .addProperty(AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CHECKIN_USING_SETTINGS)
                            .send();
                }

                // (!) Auto check-in has been enabled using settings.
                if (prevIsAutoCheckIn) {
                    // prevIsAutoCheckIn already holds the new value here, so the monitor is told
                    // only when the box went from unchecked to checked; unchecking it makes no
                    // call.
                    final LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();

                    if (locationMonitor != null) {
                        locationMonitor.autoCheckInEnabled();
                    }
                }
            }

            // Fired in the same call as update(), without waiting for the callback, and only when
            // something changed.
            EventBus.fire("event_preferences_updated");
        }
        // onLogout uses this to know whether its callback will be the one to finish the logout.
        return needUpdate;
    }

    /* ---------------------------------------------------------------------------------------------
     * HasOnLogoutHandler implementation
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    public void onLogout(final Runnable onDone) {
        // Saves pending switch changes before the logout goes on: onDone runs once the server has
        // answered the update, or at once when nothing changed; a null onDone is allowed.
        boolean sent = updateSettings(new DqOperationCallback<PreferencesResponse>() {
            @Override
            protected void onResponse(PreferencesResponse result) {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });

        // When nothing was sent the callback was never given to update(), so onDone is run here
        // instead.
        if (!sent && onDone != null) {
            onDone.run();
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Activity Result Handling
     * ---------------------------------------------------------------------------------------------
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; this page only acts on the password check below.
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the password verification screen.
        if (requestCode == VerifyPasswordActivity.VERIFY_PASSWORD_REQUEST_CODE) {
            // Any other result code, such as a cancel, leaves the page as it is.
            if (resultCode == Activity.RESULT_OK) {
                onPasswordVerified();
            } else if (resultCode == VerifyPasswordActivity.RESULT_ACCOUNT_LOCKED) {
                // The account has been locked.
                UserTools.onAccountLocked(getParentActivity());
            }
        }
    }

    /**
     * Current password was successfully verified. Allow the user to change his password or pin.
     */
    private void onPasswordVerified() {
        PagePresenter presenter = null;

        // The flag set by the last button click decides which page is shown.
        if (changePin) {
            presenter = new SettingsChangePinPagePresenter(getContext(), null);
        } else {
            presenter = new SettingsChangePasswordPagePresenter(getContext());
        }

        // The change page is pushed on top of this one, so leaving it returns to the settings home
        // page.
        ActivityTools.pushPageNotAnimated(getParentActivity(), presenter);
    }
}
