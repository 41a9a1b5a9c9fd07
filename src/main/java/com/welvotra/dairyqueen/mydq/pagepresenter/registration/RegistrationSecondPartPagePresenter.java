/*
 * Runs the second registration step, which has a phone number field, an agreement check box and a
 * terms text with two clickable links. The phone field puts dashes into its digits as the user
 * types. The submit button is enabled only while PhoneVisitor accepts the number and the box is
 * checked; the text watcher, the focus listener and the check box listener each re-check this.
 * Submitting sends the values held in the shared RegistrationContext, the phone number and the
 * default time zone id to SubscriberFacade.register. On success it stores settings, creates a
 * local messaging user, sends three analytics events and pushes StayInformedPage with the same
 * context.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.registration;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.TermsActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.datastore.facade.MessageUserDatastoreFacade;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.errorhandling.KnownErrors;
import com.welvotra.dairyqueen.mydq.factory.DateFormatFactory;
import com.welvotra.dairyqueen.mydq.model.message.User;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.PhoneVisitor;
import com.welvotra.dairyqueen.mydq.widget.AvenirStyleSpan;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Date;
import java.util.TimeZone;

public class RegistrationSecondPartPagePresenter extends PagePresenter
		implements View.OnClickListener, View.OnFocusChangeListener, HasPageTitle {

	@UiField
	private LinearLayout lytContent;
	@UiField
	private ScrollView lytScrollSection;

	@UiField
	private TextView txtPhoneNumber;
	@UiField
	private DqEditText edtPhoneNumber;
	@UiField
	private CheckBox chkAgree;
	@UiField
	private TextView txtTermsAndConditions;

	@UiField
	private Button btnSubmit;

	private final RegistrationContext registrationContext;
	private final TextWatcher validFieldsTextWatcher;

	private ErrorHandler errorHandler;

	public RegistrationSecondPartPagePresenter(
			final RegistrationContext registrationContext) {

		super(registrationContext.getContext(),
				R.layout.page_registration_second);

		this.registrationContext = registrationContext;
		// Any date of birth in the shared context is cleared here, so onSubmitClicked sends null
		// for it unless the context is set again before submit.
		registrationContext.setDateOfBirth(null);

		// Text watchers.
		validFieldsTextWatcher = createValidFieldsTextWatcher();

		// Error handler.
		setupErrorHandler();

		// Setup listeners.
		lytContent.setOnClickListener(this);
		lytScrollSection.setOnClickListener(this);
		// Starts disabled because an empty number and an unchecked box can never form a valid
		// form.
		btnSubmit.setEnabled(false);
		btnSubmit.setOnClickListener(this);

		// Phone number field.
		edtPhoneNumber.setOnFocusChangeListener(this);
		// The formatting watcher below detaches only itself before calling setText, so this
		// watcher stays attached and also re-checks the form after each reformatted text.
		edtPhoneNumber.addTextChangedListener(validFieldsTextWatcher);
		edtPhoneNumber.addTextChangedListener(new TextWatcher() {
			// Set when the user deletes a single '-' delimiter.
			boolean isSingleDelimiterDeleted = false;
			// A value of -1 means no delimiter deletion is pending; onTextChanged resets both
			// fields after every change.
			int deletedDelimiterPosition = -1;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			  // Matches exactly one character removed with nothing inserted, where that character
			  // is '-', as when backspacing over the dash in "800-".
			  if (after == 0 && count == 1 && s.charAt(start) == '-') {
					isSingleDelimiterDeleted = true;
					deletedDelimiterPosition = start;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Reads the full current text of the field, with the user's edit already applied,
				// and saves the cursor so it can be restored after setText moves it.
				String text = edtPhoneNumber.getText().toString();
				// Save current selection
				int position = edtPhoneNumber.getSelectionStart();
				int positionAdjustment = 0;
				// Detached so its own setText does not call this method again; it is re-attached
				// at the end.
				edtPhoneNumber.removeTextChangedListener(this);
				// An empty field is left alone. For a deleted dash, the digit before it is removed
				// too: "800-022" with the dash at index 3 deleted becomes "800022", then "80" +
				// "022" = "80022".
				if (text.length() > 0) {
					// If a user deletes a '-', also delete the character
					// before it.
					if (isSingleDelimiterDeleted)
						text = text.substring(0, deletedDelimiterPosition - 1)
								+ text.substring(deletedDelimiterPosition);

					// All dashes are stripped so that formatPhoneNumber rebuilds them from the
					// digits alone, wherever the user typed or deleted.
					text = text.replace("-", "");

					// Format input string to sth like '800-022-23'.
					text = formatPhoneNumber(text);

					edtPhoneNumber.setText(text);
					// Calculate cursor position after formatting transaction.
					// - deleting a character, + adding a character
					if (position > text.length()
							|| text.length() - s.length() == -1) {
						// Steps the cursor back when the saved position is past the end of the new
						// text, or when the new text is one character shorter than s, the text
						// this callback received.
						positionAdjustment--;
					}
					if (text.length() - s.length() == 1) {
						// Typing "0" after "800" gives s = "8000" with the cursor at 4. It is
						// formatted to "800-0", whose length 5 is one more than 4, so the cursor
						// goes to 5, after the new digit.
						positionAdjustment++;
					}
					// Set edittext view cursor to position after formatting
					// transaction
					edtPhoneNumber.setSelection(position + positionAdjustment);
				}

				// Re-fill variables for the next transaction.
				isSingleDelimiterDeleted = false;
				deletedDelimiterPosition = -1;

				// Re-attached only after setText and setSelection, so the next user edit is
				// formatted again.
				edtPhoneNumber.addTextChangedListener(this);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		edtPhoneNumber.setLabel(txtPhoneNumber);

		// Check box.
		chkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Ticking the box re-checks the phone number as well, so the button turns on only
				// when both conditions hold.
				btnSubmit.setEnabled(isValidForm());
			}
		});

		// Terms & conditions.
		setupTermsAndConditions();
	}

	/**
	 * Formats the resource with "+" as both arguments and splits on "+", which gives the text
	 * before, between and after the two placeholders. The terms and privacy policy texts are put
	 * into the two gaps, and each becomes a link. Any other part count throws from the
	 * constructor, for example when the resource itself contains "+", or ends in a placeholder,
	 * since String.split drops trailing empty strings.
	 */
	private void setupTermsAndConditions() {

		// Make string.
		String privacyPolicy = getString(R.string.createAccountActivity_privacyPolicy);
		String terms = getString(R.string.createAccountActivity_terms);
		String termsAndConditions = getString(
				R.string.createAccountActivity_termsAndConditions, "+", "+");

		String[] parts = termsAndConditions.split("\\+");

		// Build a link.
		final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		int startPos;
		int endPos;

		// There should always be exactly 3 parts.
		if (parts.length != 3) {
			throw new RuntimeException(
					"Invalid text in R.string.createAccountActivity_termsAndConditions");
		}

		spannableStringBuilder.append(parts[0]);
		// startPos and endPos bracket only the text just appended, which is the range createLink
		// styles.
		startPos = spannableStringBuilder.length();
		spannableStringBuilder.append(terms);
		endPos = spannableStringBuilder.length();

		createLink(spannableStringBuilder, startPos, endPos, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTermsClicked();
			}
		});

		spannableStringBuilder.append(parts[1]);
		startPos = spannableStringBuilder.length();
		spannableStringBuilder.append(privacyPolicy);
		endPos = spannableStringBuilder.length();

		createLink(spannableStringBuilder, startPos, endPos, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrivacyPolicyClicked();
			}
		});

		spannableStringBuilder.append(parts[2]);

		// Set the text view.
		txtTermsAndConditions.setMovementMethod(LinkMovementMethod
				.getInstance());
		// The LinkMovementMethod set just above is what lets the ClickableSpan links receive taps;
		// SPANNABLE keeps the spans on the stored text.
		txtTermsAndConditions.setText(spannableStringBuilder,
				TextView.BufferType.SPANNABLE);
		txtTermsAndConditions.invalidate();
	}

	/**
	 * Puts four spans on the same range: a ClickableSpan that forwards to the listener when it is
	 * not null, the body text color, an underline and AvenirStyleSpan(3), all with flags 0.
	 */
	private void createLink(final SpannableStringBuilder spannableStringBuilder,
			final int startPos, final int endPos, final View.OnClickListener onClickListener) {

		final ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				if (onClickListener != null) {
					onClickListener.onClick(view);
				}
			}
		};

		// Set text for the link
		spannableStringBuilder.setSpan(clickableSpan, startPos, endPos, 0);
		spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources()
				.getColor(R.color.text_body)), startPos, endPos, 0);
		spannableStringBuilder.setSpan(new UnderlineSpan(),
				startPos, endPos, 0);
		spannableStringBuilder.setSpan(new AvenirStyleSpan(3),
				startPos, endPos, 0);
	}

	@Override
	public void onClick(View view) {
		if (view == btnSubmit) {
			onSubmitClicked();
		} else if (view == lytContent || view == lytScrollSection) {
			// Tapping the background layouts only hides the keyboard.
			onBkgClicked();
		}
	}

	/**
	 * Leaving the phone field marks it invalid only when it is non-empty and fails validation, so
	 * an untouched empty field is never flagged; entering the field clears the mark.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		if (view == edtPhoneNumber) {
			if (hasFocus) {
				edtPhoneNumber.setInvalid(false);
			} else {
				edtPhoneNumber.setInvalid(!StringUtils.isEmpty(edtPhoneNumber
						.getText().toString()) && !isValidPhoneNumber());
			}
		}

		btnSubmit.setEnabled(isValidForm());
	}

	/**
	 * Create a text watcher that enables/disables the submit button.
	 */
	private TextWatcher createValidFieldsTextWatcher() {

		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				btnSubmit.setEnabled(isValidForm());
			}
		};
	}

	private void onSubmitClicked() {
		// Register.
		TimeZone timezone = TimeZone.getDefault();
		Date birthDate = registrationContext.getDateOfBirth();
		String phoneNumber = edtPhoneNumber.getText().toString();
		// Stays empty when TimeZone.getDefault returns null, so the server receives an empty id
		// rather than null.
		String timezoneId = "";

		if (timezone != null) {
			timezoneId = timezone.getID();
		}

		hideKeyboard(getView());

		// The birth date is sent as a SHORT_YMD formatted string, or null when the context has
		// none.
		SubscriberFacade
				.register(
						registrationContext.getFirstName(), registrationContext.getLastName(),
						registrationContext.getPassword(),
						phoneNumber, registrationContext.getEmailAddress(),
						birthDate == null ? null : DateFormatFactory
								.getDateFormat(
										DateFormatFactory.DatePattern.SHORT_YMD)
								.format(birthDate), timezoneId, null, false, true,
						new DqOperationCallback<LoginResponse>(getContext()) {
							@Override
							protected void onResponse(LoginResponse response) {
								// Both a null response and a response that is not ok go to
								// errorHandler.
								if (response != null && response.isOk()) {
									AppSettings.setAutoCheckIn(true);
									AppSettings.setSavePin(true);
									// Saves auto check-in and keep-me-signed-in preferences under
									// the newly issued token, along with the Facebook id and
									// profile image choice from the context.
									PreferencesUpdater
											.create(response.getData().getToken())
											.setAutoCheckIn(true)
											.setKeepMeSignedIn(true)
											.setFacebookId(registrationContext.getFacebookId())
                                            .setUseFacebookProfileImage(registrationContext.isUseFacebookProfileImage())
											.update();
									createMessagingUser(response.getData());
									UserSettings.setFirstTimeShowDashboard(true);

									// Marks the favorite store dialog as not yet displayed for
									// this new user id.
									AppSettings.setFavoriteStoreDialogDisplayed(
											response.getData().getUser().getId(),
											false);

									// Proceed to the next sub-step.
									pushPage(new StayInformedPage(registrationContext));

									// These three events record the defaults set at registration:
									// email subscription on, SMS off and auto check-in on.
									// StayInformedPage sends its own SMS enable event if the user
									// opts in.
									AnalyticsUtils.createEvent(
											AnalyticsTypes.EventType.UPDATED_EMAIL_SUBSCRIPTION,
											response.getData().getUser().getId())
											.addProperty(
													AnalyticsTypes.EventPropertyValue.UPDATED_EMAIL_SUBSCRIPTION_ENABLE)
											.addProperty(
													AnalyticsTypes.EventPropertyValue.UPDATED_EMAIL_SUBSCRIPTION_USING_REGISTRATION)
											.send();

									AnalyticsUtils.createEvent(
											AnalyticsTypes.EventType.UPDATED_SMS_SUBSCRIPTION,
											response.getData().getUser().getId())
											.addProperty(
													AnalyticsTypes.EventPropertyValue.UPDATED_SMS_SUBSCRIPTION_DISABLE)
											.addProperty(
													AnalyticsTypes.EventPropertyValue.UPDATED_SMS_SUBSCRIPTION_USING_REGISTRATION)
											.send();

									AnalyticsUtils.createEvent(
											AnalyticsTypes.EventType.UPDATED_AUTO_CHECKIN,
											response.getData().getUser().getId())
											.addProperty(
													AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CHECKIN_ENABLE)
											.addProperty(
													AnalyticsTypes.EventPropertyValue.UPDATED_AUTO_CHECKIN_USING_REGISTRATION)
											.send();

								} else {
									// Handle errors.
									errorHandler.handle(getContext(), response);
								}
							}
						});
	}

	/**
	 * Returns silently when the user id is missing or does not parse as a long. Otherwise it
	 * creates a User holding only that person id, and only if the datastore has none, so a
	 * repeated call adds no duplicate.
	 */
	private void createMessagingUser(LoginResponse.LoginData data) {
		if (data == null || data.getUser() == null
				|| StringUtils.isEmpty(data.getUser().getId())) {
			return;
		}

		Long personId = null;
		try {
			personId = Long.parseLong(data.getUser().getId());
		} catch (final NumberFormatException ex) {
			return;
		}

		User user = MessageUserDatastoreFacade.getByPersonId(personId);
		if (user == null) {
			user = new User();

			user.setPersonId(personId);

			MessageUserDatastoreFacade.update(user);
		}
	}

	private boolean isValidForm() {
		// Both conditions must hold; every listener that toggles btnSubmit goes through this
		// check.
		return isValidPhoneNumber() && chkAgree.isChecked();
	}

	private boolean isValidPhoneNumber() {
		return PhoneVisitor.isValidPhoneNumber(edtPhoneNumber.getText()
				.toString());
	}

	/**
	 * Maps two known server error codes to localized messages for the submit callback.
	 */
	private void setupErrorHandler() {
		errorHandler = new ErrorHandler(getContext())

		.registerError(
				KnownErrors.CreateAccountErrors.INVALID_PASSWORD.toString(),
				getString(R.string.createAccountActivity_invalidPassword))

		.registerError(
				KnownErrors.CreateAccountErrors.ACCOUNT_ALREADY_EXISTS.toString(),
				getString(R.string.loginActivity_emailAlreadyTaken));
	}

	/**
	 * Hides the keyboard first, then opens the terms page bundled in the app's assets.
	 */
	private void onTermsClicked() {
		hideKeyboard(getView());
		TermsActivity.showForResult(
				getParentActivity(),
				"file:///android_asset/terms_of_use.html",
				false);
	}

	/**
	 * Same as onTermsClicked, but for the bundled privacy policy page.
	 */
	private void onPrivacyPolicyClicked() {
		hideKeyboard(getView());
		TermsActivity.showForResult(
				getParentActivity(),
				"file:///android_asset/privacy_policy.html",
				false);
	}

	@Override
	public String getPageTitle() {
		return getString(R.string.dashboardActivity_registrationSecondPageTitle);
	}

	private void onBkgClicked() {
		hideKeyboard(getView());
	}

	/**
	 * Groups digits as 3, 3 and the rest: "8000222" becomes "800-022-2" and "8000" becomes
	 * "800-0". Three or fewer characters are returned unchanged, and the last group has no length
	 * limit.
	 */
	private String formatPhoneNumber(String text) {
		if (text.length() > 6) {
			text = text.substring(0, 3) + "-" + text.substring(3, 6) + "-"
					+ text.substring(6);
		} else if (text.length() > 3) {
			text = text.substring(0, 3) + "-" + text.substring(3);
		}

		return text;
	}
}
