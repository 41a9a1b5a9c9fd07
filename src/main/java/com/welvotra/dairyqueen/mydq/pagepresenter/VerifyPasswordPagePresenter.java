/*
 * Re-authenticates the stored login by asking for the password, with a show/hide toggle, a link to
 * the reset page and tap-outside to hide the keyboard. Continue is enabled only while the field
 * holds text, and a click sends SubscriberFacade.login with the device time zone id. On success
 * the new tokens and user, and the password when PIN saving is on, go into UserSettings. It then
 * fires "event_token_renewed", lets warnings be handled and finishes the parent
 * VerifyPasswordActivity with RESULT_OK. Failures go to an ErrorHandler that maps a locked account
 * to UserTools.onAccountLocked and a wrong password to clearing the field.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.errorhandling.KnownErrors;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.TimeZone;

public class VerifyPasswordPagePresenter extends PagePresenter implements View.OnClickListener {

    @UiField
    private TextView txtForgotPassword;
    @UiField
    private DqTextView txtPassword;
    @UiField
    private DqEditText edtPassword;
    @UiField
    private Button btnContinue;
    @UiField
    private LinearLayout lytBg;
    @UiField
    private CheckBox btnHideShowPassword;

    private final TextWatcher passwordTextWatcher;
    private final ErrorHandler errorHandler;


    /**
     * passwordTitle replaces the label text only when non-empty; otherwise the layout's own text
     * stays.
     */
    public VerifyPasswordPagePresenter(Context context, String passwordTitle) {

        super(context, R.layout.page_verify_password);

        // Both final fields are built before setupUI, because setupUI attaches the watcher;
        // reversing the order would attach a null watcher.
        passwordTextWatcher = createPasswordTextWatcher();
        errorHandler = createErrorHandler();

        if (!StringUtils.isEmpty(passwordTitle)) {

            txtPassword.setText(passwordTitle);
        }

        setupUI();
    }

    private void setupUI() {

        btnContinue.setOnClickListener(this);
        txtForgotPassword.setOnClickListener(this);
        lytBg.setOnClickListener(this);

        edtPassword.setLabel(txtPassword);
        edtPassword.addTextChangedListener(passwordTextWatcher);

        btnHideShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onHideShowPasswordChanged();
            }
        });
    }

    /**
     * Reads the checkbox state rather than the callback argument. Both branches move the cursor
     * back to the end so typing continues after the input type changes.
     */
    private void onHideShowPasswordChanged() {

        if (btnHideShowPassword.isChecked()) {

            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            edtPassword.setSelection(edtPassword.length());
        } else {

            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setSelection(edtPassword.length());
        }
    }

    /**
     * Maps the two known error keys to a message string and a follow-up action; getString works
     * here because super has already run.
     */
    private ErrorHandler createErrorHandler() {

        return new ErrorHandler(getContext())
                .registerError(KnownErrors.VerifyPasswordErrors.ACCOUNT_LOCKED.toString(), getString(R.string.verifyPassword_wrongPasswordAccountLocked), new Runnable() {
                    @Override
                    public void run() {
                        // Result code reported to the caller when the account is locked; with no
                        // caller (session renewal) the user is logged out.
                        UserTools.onAccountLocked(getParentActivity());
                    }
                })
                .registerError(KnownErrors.VerifyPasswordErrors.UNAUTHORIZED.toString(), getString(R.string.verifyPassword_wrongPassword), new Runnable() {
                    @Override
                    public void run() {

                        // Clearing the field after a wrong password also disables Continue through
                        // onPasswordChanged, so the user must type again before retrying.
                        edtPassword.setText("");
                        onPasswordChanged();
                    }
                });
    }

    @Override
    public void onClick(View v) {

        if (v == btnContinue) {

            onContinueClicked();
        } else if (v == txtForgotPassword) {

            onForgotPasswordClicked();
        } else if (v == lytBg) {

            // Tapping the page background only hides the keyboard.
            hideKeyboard(getView());
        }
    }

    private TextWatcher createPasswordTextWatcher() {

        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {

                onPasswordChanged();
            }
        };
    }

    private void onPasswordChanged() {

        btnContinue.setEnabled(!StringUtils.isEmpty(edtPassword.getText().toString()));
    }

    private void onContinueClicked() {

        // TimeZone.getDefault is guarded against null; in that case the id sent is an empty
        // string.
        TimeZone timezone = TimeZone.getDefault();
        final String password = edtPassword.getText().toString();
        String timezoneId = timezone != null ? timezone.getID() : "";

        // The keyboard is hidden before the emptiness check, so it closes even when nothing is
        // sent.
        hideKeyboard(getView());

        // An empty password sends no request; Continue is normally disabled in that state anyway.
        if (!StringUtils.isEmpty(password)) {

            SubscriberFacade.login(UserSettings.getLogin(), password, timezoneId, new DqOperationCallback<LoginResponse>(getContext()) {
                @Override
                protected void onResponse(LoginResponse response) {

                    if (response != null && response.isOk()) {

                        // Save authentication token.
                        UserSettings.setToken(response.getData().getToken());
                        UserSettings.setMessagingToken(response.getData().getMessagingToken());
                        UserSettings.setUser(response.getData().getUser());
                        // The password is kept only when AppSettings.getSavePin is on; otherwise
                        // any stored password is overwritten with null.
                        if (AppSettings.getSavePin()) {

                            UserSettings.setPassword(password);
                        } else {

                            UserSettings.setPassword(null);
                        }

                        // Fire AccessToken Renewed event.
                        EventBus.fire("event_token_renewed");

                        // Finishing is deferred to the warnings callback so warnings in the
                        // response are handled before the activity closes. The cast requires the
                        // parent activity to be a VerifyPasswordActivity.
                        ErrorHandler.handleWarnings(getContext(), response, new Runnable() {
                            @Override
                            public void run() {

                                ((VerifyPasswordActivity) getParentActivity()).finishWithResult(Activity.RESULT_OK);
                            }
                        });
                    } else {

                        // Covers both a null response and a failed one; errorHandler matches it
                        // against the two registered errors.
                        errorHandler.handle(getContext(), response);
                    }
                }
            });
        }
    }

    /**
     * Pushes the reset page onto this page stack. Only the context is passed, so the user types
     * the email again there.
     */
    private void onForgotPasswordClicked() {

        pushPage(new ResetPasswordPagePresenter(getContext()));
    }
}
