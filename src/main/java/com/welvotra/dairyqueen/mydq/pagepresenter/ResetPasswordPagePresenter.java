/*
 * Lets a user request a password reset by email. The constructor wires the reset button and a text
 * watcher, and each edit re-runs onEmailChanged, so the button is enabled only while the field
 * holds text. A click goes through validate, which shows an error dialog for an empty or malformed
 * address. It then hides the keyboard and calls UserFacade.forgotPassword, whose callback shows a
 * success dialog, a credential-not-found message or a generic error. After success, navigation is
 * handed to UserTools.onPasswordReset with the parent activity.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.UserFacade;
import com.welvotra.dairyqueen.mydq.tools.EmailValidator;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class ResetPasswordPagePresenter extends PagePresenter implements View.OnClickListener {

    @UiField
    private DqTextView txtEmailAddress;

    @UiField
    private DqEditText edtEmail;

    @UiField
    private Button btnReset;


    public ResetPasswordPagePresenter(Context context) {

        // The @UiField views are used straight after super returns, so they must already be bound
        // from page_reset_password by then.
        super(context, R.layout.page_reset_password);

        btnReset.setOnClickListener(this);
        edtEmail.setLabel(txtEmailAddress);
        edtEmail.addTextChangedListener(createEmailTextWatcher());
    }

    private TextWatcher createEmailTextWatcher() {

        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {

                onEmailChanged();
            }
        };
    }

    /**
     * Runs after every edit. For example, "" disables the button and "a" enables it; the address
     * format is checked only later, in validate.
     */
    private void onEmailChanged() {

        btnReset.setEnabled(!StringUtils.isEmpty(getEmail()));
    }

    private String getEmail() {

        return edtEmail.getText().toString();
    }

    /**
     * The checks run in order and stop at the first failure, so an empty field reports only the
     * empty-email error and never the format error. Returns true only when EmailValidator accepts
     * the text.
     */
    private boolean validate() {

        boolean valid = false;
        String email = getEmail();

        if (StringUtils.isEmpty(email)) {

            Dialogs.showError(getContext(), getString(R.string.pinHelpActivity_errorEmailIsEmpty));
        } else if (!EmailValidator.validate(email)) {

            Dialogs.showError(getContext(), getString(R.string.pinHelpActivity_errorEmail));
        } else {

            valid = true;
        }

        return valid;
    }

    private void onResetClicked() {

        // Read once before the request so the anonymous callback can capture it. It is both the
        // substring searched for in the server message and the text shown to the user.
        final String credentialNotFound = getString(R.string.verifyPassword_credentialNotFound);

        if (validate()) {

            hideKeyboard(getView());
            UserFacade.forgotPassword(getEmail(),
                    new DqOperationCallback<GatewayResponse>(getContext()) {
                        @Override
                        protected void onResponse(GatewayResponse response) {

                            // A null response and a failed response with an unrecognised message
                            // both end in the same generic error dialog.
                            if (response != null) {

                                // A failure counts as credential-not-found only when the message
                                // contains the localized string, e.g. "Error: " followed by that
                                // string. The emptiness check runs before contains is called.
                                if (response.isOk()) {

                                    onResetSuccessful();
                                } else if (!StringUtils.isEmpty(response.getMessage())
                                        && response.getMessage().contains(credentialNotFound)) {

                                    Dialogs.showMessage(getContext(), credentialNotFound);
                                } else {

                                    Dialogs.showMessage(getContext(), getString(R.string.networkRequest_genericError));
                                }
                            } else {

                                Dialogs.showMessage(getContext(), getString(R.string.networkRequest_genericError));
                            }
                        }
                    });
        }
    }

    private void onResetSuccessful() {

        // Navigation is passed to the dialog as a callback instead of being run right after the
        // dialog is shown.
        Dialogs.showMessage(getContext(), getString(R.string.verifyPassword_passwordResetSuccess), new Runnable() {
            @Override
            public void run() {

                UserTools.onPasswordReset(getParentActivity());
            }
        });
    }

    @Override
    public void onClick(View view) {

        // Only btnReset registers this listener, so only that view leads to the reset flow.
        if (view == btnReset) {

            onResetClicked();
        }
    }
}
