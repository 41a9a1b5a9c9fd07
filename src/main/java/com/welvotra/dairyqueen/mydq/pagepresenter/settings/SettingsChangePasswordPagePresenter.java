/*
 * Lets the user choose a new password and confirm it. A single text watcher is shared by both
 * fields, and after every edit it refreshes the confirm-status icon and whether the submit button
 * is enabled. When the password field loses focus, the rule text turns red if the field holds a
 * non-empty password that fails the rules. Submit sends the new password with the stored token; a
 * good response may store the password locally and then shows a dialog that navigates back, while
 * a null or not-ok response shows an error dialog.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.settings;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqAlertDialog;
import com.welvotra.dairyqueen.mydq.dialog.DqAlertDialogBuilder;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.UserFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.PasswordVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class SettingsChangePasswordPagePresenter extends PagePresenter implements View.OnClickListener {

	@UiField
	private LinearLayout lytBg;
	@UiField
	private DqEditText edtPassword;
	@UiField
	private DqEditText edtConfirmPassword;
	@UiField
	private DqTextView txtPassword;
	@UiField
	private DqTextView txtConfirmPassword;
	@UiField
	private DqTextView txtPasswordRule;
	@UiField
	private Button btnSubmit;
	@UiField
	private ImageView imgConfirmPasswordStatus;
	@UiField
	private CheckBox btnHideShowPassword;
	

	public SettingsChangePasswordPagePresenter(Context context) {
		super(context, R.layout.page_settings_change_password);
		// setupUi dereferences every view field it wires, so it relies on those fields being
		// non-null once the superclass constructor has returned.
		setupUi();
	}

	private void setupUi() {
		// One watcher serves both fields, so typing in either one re-runs the same match check and
		// button update.
		TextWatcher textWatcher = createTextWatcher();
		
		edtPassword.setLabel(txtPassword);
		edtConfirmPassword.setLabel(txtConfirmPassword);
		
		btnSubmit.setOnClickListener(this);
		lytBg.setOnClickListener(this);
		edtConfirmPassword.addTextChangedListener(textWatcher);
		edtPassword.addTextChangedListener(textWatcher);
		// Toggling the checkbox switches the password field between masked and plain-text entry.
		btnHideShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onHideShowPasswordChanged();
			}
		});
		
		edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The red state applies only on losing focus with non-empty text that fails the
				// rules; gaining focus, or leaving the field empty, resets it to the normal label
				// color.
				if (!hasFocus && !StringUtils.isEmpty(getPassword()) && !isValidPassword() ) {
					edtPassword.setInvalid(true);
					txtPasswordRule.setTextColor(getResources().getColor(R.color.alert_red));
				} else {
					edtPassword.setInvalid(false);
					txtPasswordRule.setTextColor(getResources().getColor(R.color.text_label));
				}
			}
		});
	}

	private TextWatcher createTextWatcher() {
		return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				refreshStatus();
			}
		};
	}
	
	private void refreshStatus() {
		String password = getPassword();
		String confirmPassword = getConfirmPassword();
		// An empty confirmation hides the icon, and only an exact match shows the check. A
		// confirmation that is still a prefix of the password also hides the icon, so partial
		// typing is not flagged: with password "abc12", "abc" hides the icon but "abd" shows the
		// X.
		if (StringUtils.isEmpty(confirmPassword)) {
			hideConfirmStatus();
		} else if (StringUtils.equals(password, confirmPassword)) {
			showConfirmSuccess();
		} else if (password.startsWith(confirmPassword)) {
			hideConfirmStatus();
		} else {
			showConfirmError();
		}

		// The button follows validate, so it needs both the password rules and an exact match,
		// whatever the icon shows.
		btnSubmit.setEnabled(validate());
	}

	@Override
	public void onClick(View v) {
		if (v == btnSubmit) {
			onSubmitClicked();
		} else if (v == lytBg) {
			onBackgroundClicked();
		}
	}

	private void onHideShowPasswordChanged() {
		// Both branches keep TYPE_CLASS_TEXT and change only the password variation.
		if (btnHideShowPassword.isChecked()) {
			edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
			edtPassword.setSelection(edtPassword.length());
		} else {
			edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			edtPassword.setSelection(edtPassword.length());
		}
	}

	private void showConfirmSuccess() {
		imgConfirmPasswordStatus.setImageResource(R.drawable.ic_check);
		imgConfirmPasswordStatus.setVisibility(View.VISIBLE);
	}

	private void showConfirmError() {
		imgConfirmPasswordStatus.setImageResource(R.drawable.ic_x);
		imgConfirmPasswordStatus.setVisibility(View.VISIBLE);
	}

	private void hideConfirmStatus() {
		imgConfirmPasswordStatus.setVisibility(View.INVISIBLE);
	}

	private void onSubmitClicked() {
		// Validation is repeated here rather than relying only on the button's enabled state.
		if (validate()) {
			updatePassword(UserSettings.getToken(), getPassword());
		}
	}

	private void onBackgroundClicked() {
		hideKeyboard(getView());
	}

	private String getPassword() {
		return edtPassword.getText().toString();
	}

	private String getConfirmPassword() {
		return edtConfirmPassword.getText().toString();
	}

	/**
	 * The password is final so the anonymous callback can capture it for local storage and the
	 * success dialog.
	 */
	private void updatePassword(String token, final String password) {
		UserFacade.updatePassword(token, password,
				new DqOperationCallback<GatewayResponse>(getContext()) {

					@Override
					protected void onResponse(GatewayResponse response) {
						if (response == null || !response.isOk()) {
							Dialogs.showError(getContext(), R.string.settings_errorUpdatePassword);
						} else {
							// A local copy of the new password is kept only when the save-PIN
							// setting is on.
							if (AppSettings.getSavePin()) {
								UserSettings.setPassword(password);
							}
							onSuccess(password);
						}
					}
				});
	}

	/**
	 * OK and cancel both leave the page through the activity's back handling, so dismissing the
	 * dialog in either way closes it.
	 */
	public void onSuccess(final String password) {
		DqAlertDialogBuilder
			.getInstance(getContext())
			.setMessage(R.string.settings_passwordUpdated)
			.setCancelable(true)
			.setCallback(new DqAlertDialog.Callback() {
				@Override
				public void onOkClicked() {
					getParentActivity().onBackPressed();
				}

				@Override
				public void onCancel() {
					getParentActivity().onBackPressed();
				}
			})
			.show();
	}

	private boolean isValidPassword() {
		return PasswordVisitor.validatePassword(getPassword());
	}
	
	private boolean isValidConfirmPassword() {
		// This is plain string equality, so two empty fields count as equal; validate still
		// rejects that case through isValidPassword.
		return StringUtils.equals(getPassword(), getConfirmPassword());
	}
	
	/**
	 * To validate the input data, which includes the password
	 * 
	 * @return true if valid, otherwise false.
	 */
	private boolean validate() {
		return isValidPassword() && isValidConfirmPassword();
	}
}
