/*
 * Drives the sign-in screen: it wires the form widgets, validates email and password, calls the
 * login service and routes the user onward from the response. A successful login stores the
 * tokens, then either detours through a password-setting activity, whose result returns through
 * onActivityResult, or saves settings, reloads preferences and offers, and finishes the parent
 * activity. goEnabled blocks repeated sign-in while a request is pending. Separately, three
 * one-shot layout listeners record the page, banner and scroll-section heights so the footer can
 * fill the leftover space and animate when the soft keyboard shows or hides.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.activities.DashboardUnsignedActivity;
import com.welvotra.dairyqueen.mydq.activities.LocatorActivity;
import com.welvotra.dairyqueen.mydq.activities.RegistrationActivity;
import com.welvotra.dairyqueen.mydq.activities.SetPasswordActivity;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.animation.HeightAnimation;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqAlertDialog;
import com.welvotra.dairyqueen.mydq.dialog.DqAlertDialogBuilder;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.errorhandling.KnownErrors;
import com.welvotra.dairyqueen.mydq.model.gateway.PreferencesData;
import com.welvotra.dairyqueen.mydq.model.type.ImageType;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.AdImagePresenter;
import com.welvotra.dairyqueen.mydq.response.CheckApiLevelResponse;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.PreferencesFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.welvotra.dairyqueen.mydq.tools.EmailValidator;
import com.welvotra.dairyqueen.mydq.tools.LayoutTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.PreferencesVisitor;
import com.welvotra.dairyqueen.mydq.widget.SoftKeyboardHandledLinearLayout;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.TimeZone;

public class LoginPagePresenter extends PagePresenter implements View.OnClickListener {

    private static final String TAG = LoginPagePresenter.class.getSimpleName();
    /**
     * A trimmed password of exactly this many characters counts as an old-style password, and the
     * user must set a new one after logging in.
     */
    private static final int OLD_PASSWORD_LENGTH = 4;
    /**
     * The three request codes tell onActivityResult which child activity returned.
     */
    private static final int CHANGE_TEMP_PASSWORD_REQUEST_CODE = 42724;
    private static final int CHANGE_OLD_PASSWORD_REQUEST_CODE = 42725;
    private static final int REGISTRATION_REQUEST_CODE = 42726;

    @UiField
    private RelativeLayout lytContent;
    @UiField
    private LinearLayout lytScrollSection;
    @UiField
    private Button btnSignUp;
    @UiField
    private TextView txtCantAccess;
    @UiField
    private EditText edtEmail;
    @UiField
    private EditText edtPassword;
    @UiField
    private Button btnSignIn;
    @UiField
    private Button btnStoreLocator;
    @UiField
    private TextView txtContinueWithoutRegistering;
    @UiField
    private SoftKeyboardHandledLinearLayout lytSoftKeyboardDetector;

    @UiField
    private FrameLayout frmBanner;
    @UiField
    private FrameLayout frmFooter;

    /**
     * Cleared just before the login request and set again when its response arrives and when the
     * preferences response arrives; onGoClicked ignores taps while it is false.
     */
    private boolean goEnabled = true;

    /**
     * Kept so that after the old-password change returns, updateSettingsAndPreferences can finish
     * the login without a second request.
     */
    private LoginResponse loginResponse = null;

    /**
     * Heights in pixels, null until their layout listeners first see a nonzero size; updateLayout
     * waits for all three.
     */
    private Integer pageHeight;
    private Integer imgHeight;
    private Integer scrollSectionHeight;
    private Integer footerHeight;
    /**
     * Footer height chosen at layout setup; restored when the soft keyboard hides.
     */
    private Integer updatedFooterHeight;
    /**
     * Stays false until updateLayout has run, so keyboard callbacks ignore events that arrive
     * before the heights are known.
     */
    private boolean layoutInitialized = false;

    /**
     * When true the screen only re-authenticates a known account: registration options are hidden,
     * the email is locked and success fires a token-renewed event instead of opening the
     * dashboard.
     */
    private final boolean loginOnly;


    private ErrorHandler errorHandler;

    private final AdImagePresenter adImagePresenter;


    /**
     * The UiField widgets are used right after the super call, so they must be bound by then.
     */
    public LoginPagePresenter(Context context, Boolean loginOnly) {
        super(context, R.layout.page_login);
        adImagePresenter = new AdImagePresenter(getContext(), ImageType.LOGIN);

        setUpErrorHandler();

        this.loginOnly = loginOnly;
        lytContent.setOnClickListener(this);
        lytScrollSection.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
        txtCantAccess.setOnClickListener(this);
        edtEmail.setOnClickListener(this);
        edtPassword.setOnClickListener(this);
        btnSignIn.setOnClickListener(this);
        // Prefills the saved login; the saved password is prefilled below, so a returning user can
        // sign in with one tap.
        edtEmail.setText(UserSettings.getLogin());

        btnStoreLocator.setOnClickListener(this);

        frmBanner.addView(adImagePresenter.getView());

        // Set text and listeners
        if (UserSettings.getFirstTimeLogin()) {
            txtContinueWithoutRegistering.setOnClickListener(this);
        } else {
            txtContinueWithoutRegistering.setVisibility(View.GONE);
        }
        edtPassword.setText(UserSettings.getPassword());
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Handles both the IME Done action and a hardware Enter key-down; the event is
                // null for plain IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onGoClicked();
                    handled = true;
                }
                return handled;
            }

        });

        // Runs after both fields are prefilled, and its explicit refreshButtonState call sets the
        // button state, because the text watchers are attached only after those setText calls.
        setupUI();
    }


    @Override
    public void onClick(View view) {
        // Dispatches by view identity; the email and password fields are registered too but match
        // no branch, so their clicks do nothing here.
        if (view == btnSignUp) {
            onRegisterClicked();
        } else if (view == txtCantAccess) {
            onCantAccessClicked();
        } else if (view == btnSignIn) {
            onGoClicked();
        } else if (view == btnStoreLocator) {
            onStoreLocatorClicked();
        } else if (view == lytContent || view == lytScrollSection) {
            onBkgClicked();
        } else if (view == txtContinueWithoutRegistering) {
            onContinueWithoutRegistrationClicked();
        }
    }


    private void onStoreLocatorClicked() {
        hideKeyboard(getView());
        LocatorActivity.showWithoutDrawer(getContext());
    }


    /**
     * Clears both tokens so the unsigned dashboard runs without a session, then closes the login
     * activity.
     */
    private void onContinueWithoutRegistrationClicked() {
        UserSettings.setToken(null);
        UserSettings.setMessagingToken(null);
        hideKeyboard(getView());
        DashboardUnsignedActivity.show(getContext());
        finishParentActivity();
    }


    private void onRegisterClicked() {
        // Checks the API level before registering; a null response still starts registration,
        // while a non-ok response goes to the error handler.
        SubscriberFacade.checkApiLevel(new DqOperationCallback<CheckApiLevelResponse>(getContext()) {

            @Override
            protected void onResponse(CheckApiLevelResponse response) {
                if (response != null) {
                    if (response.isOk()) {
                        startRegistration();
                    } else {
                        errorHandler.handle(LoginPagePresenter.this.getContext(), response);
                    }
                } else {
                    startRegistration();
                }
            }
        });
    }


    private void startRegistration() {
        Intent intent = new Intent(getContext(), RegistrationActivity.class);
        hideKeyboard(getView());
        startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
    }


    private void onCantAccessClicked() {
        hideKeyboard(getView());
        VerifyPasswordActivity.resetPassword(getParentActivity());
    }


    /**
     * Trimmed, so surrounding spaces are never part of the submitted or stored email.
     */
    private String getEmail() {
        return edtEmail.getText().toString().trim();
    }


    /**
     * Also trimmed, so a password with leading or trailing spaces is sent and saved without them.
     */
    private String getPassword() {
        return edtPassword.getText().toString().trim();
    }


    /**
     * Sign-in is enabled only when both trimmed fields are non-empty.
     */
    private void refreshButtonState() {
        final String email = getEmail();
        final String password = getPassword();

        if (StringUtils.isEmpty(email) || StringUtils.isEmpty(password)) {
            btnSignIn.setEnabled(false);
        } else {
            btnSignIn.setEnabled(true);
        }
    }


    /**
     * Checks in order (empty email, malformed email, empty password) and shows a dialog only for
     * the first failure; a malformed email reuses the invalid-credentials message.
     */
    private boolean validate() {
        final String email = getEmail();
        final String password = getPassword();
        boolean areFieldsValid = false;

        if (StringUtils.isEmpty(email)) {
            Dialogs.showError(getContext(), R.string.loginActivity_errorEmailIsEmpty);
        } else if (!EmailValidator.validate(email)) {
            Dialogs.showError(getContext(), R.string.loginActivity_invalidUserNameOrPassword);
        } else if (StringUtils.isEmpty(password)) {
            Dialogs.showError(getContext(), R.string.loginActivity_errorPasswordIsEmpty);
        } else {
            areFieldsValid = true;
        }
        return areFieldsValid;
    }


    /**
     * Reached from the button, the keyboard action and onActivityResult; each path passes through
     * the goEnabled guard.
     */
    private void onGoClicked() {

        if (!goEnabled) {
            return;
        }

        hideKeyboard(getView());

        if (validate()) {

            final String enteredPassword = getPassword();
            // Captured before the request so the password checked after login is the one actually
            // sent, even if the field changes meanwhile.
            goEnabled = false;

            SubscriberFacade.login(
                    getEmail(),
                    enteredPassword,
                    getTimeZoneId(),
                    new DqOperationCallback<LoginResponse>(getContext()) {

                        @Override
                        protected void onResponse(final LoginResponse response) {

                            // On success the tokens are stored at once, and any server warnings
                            // are shown before onResponseOk continues; a failed or null response
                            // goes to the error handler.
                            if ((response != null) && response.isOk()) {
                                loginResponse = response;

                                UserSettings.setToken(response.getData().getToken());
                                UserSettings.setMessagingToken(response.getData().getMessagingToken());

                                ErrorHandler.handleWarnings(
                                        LoginPagePresenter.this.getContext(),
                                        response,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                onResponseOk(enteredPassword, response);
                                            }
                                        });

                            } else {
                                errorHandler.handle(LoginPagePresenter.this.getContext(), response);
                            }

                            // Re-enabled once the response arrives, whatever the outcome.
                            goEnabled = true;
                        }
                    });
        }

    }


    /**
     * A server-requested reset takes precedence; otherwise a 4-character password such as "1234"
     * prompts for a new one, while "abcd1234" goes straight to saving settings.
     */
    private void onResponseOk(String enteredPassword, LoginResponse response) {
        final boolean isValidPin = (enteredPassword.length() == OLD_PASSWORD_LENGTH);
        if (response.getData().getPasswordRequiresReset()) {
            startActivityForResult(new Intent(getContext(), SetPasswordActivity.class), CHANGE_TEMP_PASSWORD_REQUEST_CODE);
        } else if (isValidPin) {

            // The dialog cannot be cancelled by back or outside touch; OK opens the password
            // screen, and its result resumes the flow in onActivityResult.
            DqAlertDialogBuilder.getInstance(getContext()).setMessage(R.string.loginActivity_setPwToContinue).setCancelable(false).setCallback(new DqAlertDialog.Callback() {
                @Override
                public void onOkClicked() {
                    startActivityForResult(new Intent(getContext(), SetPasswordActivity.class), CHANGE_OLD_PASSWORD_REQUEST_CODE);
                }


                @Override
                public void onCancel() {

                }
            }).show();
        } else {
            updateSettingsAndPreferences(response);
        }
    }


    /**
     * A null response is ignored, which covers onActivityResult running before any login response
     * was stored.
     */
    private void updateSettingsAndPreferences(LoginResponse response) {

        if (response != null) {
            // Read before setLogin overwrites it so the previous account can be compared.
            final String oldLogin = UserSettings.getLogin();

            // Update the session token
            UserSettings.setToken(response.getData().getToken());
            UserSettings.setMessagingToken(response.getData().getMessagingToken());
            UserSettings.setUser(response.getData().getUser());
            AppSettings.setLastUserId(response.getData().getUser().getId());

            // Save the user's credentials
            UserSettings.setLogin(getEmail());
            UserSettings.setPassword(getPassword());

            if (oldLogin == null || oldLogin.isEmpty() || !oldLogin.equalsIgnoreCase(getEmail())) {
                UserSettings.setFirstTimeShowDashboard(true);
            }

            // Fired before preferences load, so listeners see the new session as soon as it is
            // stored.
            EventBus.fire("event_login");
            refreshPreferences();

        }
    }


    /**
     * Uses the token stored moments earlier; even if the request fails, a generic error is shown
     * and the flow still refreshes offers and closes the activity.
     */
    private void refreshPreferences() {
        PreferencesFacade.get(UserSettings.getToken(), new DqOperationCallback<PreferencesResponse>(getContext()) {

            @Override
            protected void onResponse(PreferencesResponse response) {
                goEnabled = true;
                if ((response != null) && response.isOk()) {
                    final PreferencesData data = response.getData();
                    if (data != null) {
                        PreferencesVisitor.updatePreferences(data);
                    }
                } else {
                    Dialogs.showError(LoginPagePresenter.this.getContext(), LoginPagePresenter.this.getString(R.string.networkRequest_genericError));
                }

                // Navigation and closing wait until the offer list update calls back.
                RewardMonitor.updateOfferList(LoginPagePresenter.this.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        if (loginOnly) {
                            EventBus.fire("event_token_renewed");
                        }
                        if (UserSettings.getFirstTimeLogin()) {
                            UserSettings.setFirstTimeLogin(false);
                        }
                        if (!loginOnly) {
                            DashboardActivity.show(LoginPagePresenter.this.getContext());
                        }
                        finishParentActivity();
                    }
                });
            }
        });
    }


    private void onBkgClicked() {
        hideKeyboard(getView());
    }


    /**
     * Maps login error codes to messages; unknown credentials and unauthorized share one message.
     */
    private void setUpErrorHandler() {
        errorHandler = new ErrorHandler(getContext())
                .registerError(
                        KnownErrors.LoginErrors.MAX_ATTEMPTS_REACHED.toString(),
                        getString(R.string.loginActivity_maxAttemptsReachedAccountLocked))
                .registerError(
                        KnownErrors.LoginErrors.ACCOUNT_LOCKED.toString(),
                        getString(R.string.loginActivity_accountLocked))
                .registerError(
                        KnownErrors.LoginErrors.CREDENTIAL_NOT_FOUND.toString(),
                        getString(R.string.loginActivity_invalidUserNameOrPassword))
                .registerError(
                        KnownErrors.LoginErrors.UNAUTHORIZED.toString(),
                        getString(R.string.loginActivity_invalidUserNameOrPassword));
    }


    /**
     * A single watcher serves both fields; only afterTextChanged acts, re-checking the sign-in
     * button.
     */
    private TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to do
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }


            @Override
            public void afterTextChanged(Editable s) {
                refreshButtonState();
            }
        };
    }


    private void setupUI() {

        TextWatcher textWatcher = createTextWatcher();
        edtEmail.addTextChangedListener(textWatcher);
        edtPassword.addTextChangedListener(textWatcher);

        refreshButtonState();

        // In login-only mode the email is fixed to the saved account and every path to another
        // account or to registration is hidden.
        if (loginOnly) {
            txtCantAccess.setVisibility(View.GONE);
            btnSignUp.setVisibility(View.GONE);
            edtEmail.setEnabled(false);
            txtContinueWithoutRegistering.setVisibility(View.GONE);
        }


        // While the keyboard is up the footer is animated to the page height minus the keyboard
        // height, e.g. 1800 - 700 = 1100; a nonpositive result is skipped.
        lytSoftKeyboardDetector.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
            @Override
            public void onSoftKeyboardShow(int keyboardHeight) {
                if (layoutInitialized) {
                    final int updatedHeight = pageHeight - keyboardHeight;
                    if (updatedHeight > 0) {
                        setFooterHeight(updatedHeight, false);
                    }
                }
            }


            @Override
            public void onSoftKeyboardHide(int keyboardHeight) {
                if (layoutInitialized) {
                    // Restores the height chosen at setup rather than the pre-keyboard height.
                    setFooterHeight(updatedFooterHeight, false);
                }
            }
        });

        // Pins the content's height to its first nonzero measured value, which pageHeight also
        // records, then unregisters so the listener fires only once.
        LayoutTools.setLayoutChangeListener(lytContent, new LayoutTools.OnLayoutChangedListener() {
            @Override
            public void onLayoutChanged(View view) {

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lytContent.getLayoutParams();

                int height = lytContent.getHeight();

                if (height > 0) {
                    layoutParams.height = height;
                    pageHeight = height;
                    lytContent.setLayoutParams(layoutParams);
                    updateLayout();
                    unregister();
                }
            }
        });

        // One-shot capture of the banner height.
        LayoutTools.setLayoutChangeListener(frmBanner, new LayoutTools.OnLayoutChangedListener() {
            @Override
            public void onLayoutChanged(View view) {

                final int height = frmBanner.getHeight();

                if (height > 0) {
                    imgHeight = height;
                    updateLayout();
                    unregister();
                }
            }
        });

        // One-shot capture of the scroll-section height.
        LayoutTools.setLayoutChangeListener(lytScrollSection, new LayoutTools.OnLayoutChangedListener() {
            @Override
            public void onLayoutChanged(View view) {

                final int height = lytScrollSection.getHeight();

                if (height > 0) {
                    scrollSectionHeight = height;
                    updateLayout();
                    unregister();
                }
            }
        });
    }


    /**
     * Called by each of the three listeners; whichever fires last finds all heights set and sizes
     * the footer.
     */
    private void updateLayout() {

        if (imgHeight == null || pageHeight == null || scrollSectionHeight == null) {
            return;
        }

        // The footer's current height is read here, once, and is later the minimum for the initial
        // size.
        footerHeight = frmFooter.getHeight();
        layoutInitialized = true;

        // Gives the footer all space left over by the banner and scroll section, e.g. 1800 - 600 -
        // 900 + 100 = 400.
        final int updatedHeight = pageHeight - imgHeight - scrollSectionHeight + footerHeight;

        setFooterHeight(updatedHeight, true);
    }


    /**
     * With init true the height is set directly and never below footerHeight (a computed 50 with a
     * 100 footer gives 100), and the result is remembered for keyboard hide; otherwise any running
     * animation is cancelled and the footer animates to the target over 200 ms.
     */
    private void setFooterHeight(final int updatedHeight, final boolean init) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frmFooter.getLayoutParams();

        if (init) {
            if (updatedHeight < footerHeight) {
                layoutParams.height = footerHeight;
            } else {
                layoutParams.height = updatedHeight;
            }
            updatedFooterHeight = layoutParams.height;
        } else {
            Animation oldAnimation = frmFooter.getAnimation();
            HeightAnimation heightAnimation = new HeightAnimation();
            if (oldAnimation != null) {
                oldAnimation.cancel();
            }

            heightAnimation.setDuration(200);
            heightAnimation.animate(frmFooter, updatedHeight);
        }
    }


    /**
     * After a temporary-password change the new password fills the field and a full login runs
     * again; after an old-password change the stored login response is reused, and the new
     * password is saved from the field; a finished registration goes to the dashboard. Other codes
     * or results only reach the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CHANGE_TEMP_PASSWORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            edtPassword.setText(data.getStringExtra("extra_password"));
            refreshButtonState();
            onGoClicked();
        } else if (requestCode == CHANGE_OLD_PASSWORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            edtPassword.setText(data.getStringExtra("extra_password"));
            refreshButtonState();
            updateSettingsAndPreferences(loginResponse);
        } else if (requestCode == REGISTRATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            DashboardActivity.show(getContext());
            finishParentActivity();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The default zone's ID is sent with the login request; when no default zone is found, an
     * empty ID is sent.
     */
    private String getTimeZoneId() {
        final TimeZone timezone = TimeZone.getDefault();
        String timezoneId = "";

        if (timezone != null) {
            timezoneId = timezone.getID();
        }

        return timezoneId;
    }


    /**
     * Forwards page lifecycle to the banner's ad presenter.
     */
    @Override
    public void aboutToEnter() {
        super.aboutToEnter();
        adImagePresenter.aboutToEnter();
    }


    @Override
    public void aboutToLeave() {
        super.aboutToLeave();
        adImagePresenter.aboutToLeave();
    }
}
