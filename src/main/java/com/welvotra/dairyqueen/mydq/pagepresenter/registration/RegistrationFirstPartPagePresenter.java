/*
 * Drives the first registration page, which collects first and last name, email, password and
 * password confirmation, and keeps Continue enabled only while every field passes its check. Two
 * text watchers react to typing, and focus listeners mark the email and password fields invalid
 * when focus leaves them. Continue copies the fields into a RegistrationContext and asks the
 * server whether the email is free. Only a positive answer pushes the second registration page
 * with that same context. A Facebook lookup can prefill the fields and store birthday, Facebook id
 * and photo URL in the context, and the photo area lets the user drop or re-fetch that photo.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.registration;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.facebook.FacebookUserInfo;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.CheckEmailAvailabilityResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.FacebookFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.UserFacade;
import com.welvotra.dairyqueen.mydq.tools.EmailValidator;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.visitor.BitmapVisitor;
import com.welvotra.dairyqueen.mydq.visitor.PasswordVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;
import com.dradelio.libdroid.network.AsyncImageLoader;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class RegistrationFirstPartPagePresenter extends PagePresenter
        implements View.OnClickListener, View.OnFocusChangeListener, HasPageTitle {

    /**
     * Widgets bound from the page_registration layout; the constructor uses them right after super
     * returns, so they must already be set by then.
     */
    @UiField
    private TextView txtFirstName;
    @UiField
    private TextView txtLastName;
    @UiField
    private TextView txtEmailAddress;
    @UiField
    private TextView txtPassword;
    @UiField
    private TextView txtPasswordRule;
    @UiField
    private TextView txtErrorEmailInUse;
    @UiField
    private TextView txtConfirmPassword;

    @UiField
    private DqEditText edtFirstName;
    @UiField
    private DqEditText edtLastName;
    @UiField
    private DqEditText edtEmailAddress;
    @UiField
    private DqEditText edtPassword;
    @UiField
    private DqEditText edtConfirmPassword;

    @UiField
    private Button btnContinue;

    @UiField
    private ScrollView lytScrollSection;
    @UiField
    private LinearLayout lytContent;
    @UiField
    private ImageView imgRegisterWithFacebook;
    @UiField
    private CheckBox btnHideShowPassword;
    @UiField
    private CheckBox correctIncorrectConfirmPassword;
    @UiField
    private ImageView imgAddPhotoFromFacebook;
    @UiField
    private ImageView imgFacebookPhotoFrame;
    @UiField
    private ImageView imgProfilePhoto;

    /**
     * Accumulates the user's entries and is handed as is to RegistrationSecondPartPagePresenter,
     * so everything stored here, including the Facebook values, carries forward to the next page.
     */
    private final RegistrationContext registrationContext;

    public RegistrationFirstPartPagePresenter(Context context) {
        super(context, R.layout.page_registration);


        lytContent.setOnClickListener(this);
        lytScrollSection.setOnClickListener(this);
        registrationContext = new RegistrationContext(context);

        // Starts disabled because every field is empty; validFieldsTextWatcher enables it once
        // allFieldsAreFilled holds.
        btnContinue.setEnabled(false);
        btnContinue.setOnClickListener(this);
        imgRegisterWithFacebook.setOnClickListener(this);
        imgAddPhotoFromFacebook.setOnClickListener(this);
        btnHideShowPassword.setOnClickListener(this);

        btnHideShowPassword.setText(null);

        correctIncorrectConfirmPassword.setText(null);
        // Stays hidden until the confirm field has text; refreshConfirmPasswordStatus decides when
        // it shows.
        correctIncorrectConfirmPassword.setVisibility(View.INVISIBLE);

        edtFirstName.setLabel(txtFirstName);
        edtFirstName.addTextChangedListener(validFieldsTextWatcher);

        edtLastName.setLabel(txtLastName);
        edtLastName.addTextChangedListener(validFieldsTextWatcher);

        edtEmailAddress.setOnFocusChangeListener(this);
        edtEmailAddress.setLabel(txtEmailAddress);
        edtEmailAddress.addTextChangedListener(validFieldsTextWatcher);

        edtPassword.setLabel(txtPassword);
        // Both watchers go on both password fields, so editing either one refreshes the match
        // indicator and the Continue state.
        edtPassword.addTextChangedListener(confirmPasswordTextWatcher);
        edtPassword.addTextChangedListener(validFieldsTextWatcher);
        // Gaining focus resets the rule color and the error state. Losing focus with non-empty
        // text checks the password with PasswordVisitor and turns the rule red if the check fails.
        // An empty password is never flagged on blur; it only keeps Continue disabled.
        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus) {
                    txtPasswordRule.setTextColor(getResources().getColor(R.color.text_label));
                    edtPassword.setInvalid(false);
                }

                if(hasFocus == false) {

                    if (!StringUtils.isEmpty(edtPassword.getText().toString())) {

                        if (!isValidPassword()) {
                            edtPassword.setInvalid(true);
                            txtPasswordRule.setTextColor(getResources().getColor(R.color.alert_red));

                        } else {
                            edtPassword.setInvalid(false);
                            txtPasswordRule.setTextColor(getResources().getColor(R.color.text_label));
                        }
                    } else {
                        edtPassword.setInvalid(false);
                        txtPasswordRule.setTextColor(getResources().getColor(R.color.text_label));
                    }

                }
            }
        });
        edtConfirmPassword.setOnFocusChangeListener(this);
        edtConfirmPassword.setLabel(txtConfirmPassword);
        edtConfirmPassword.addTextChangedListener(confirmPasswordTextWatcher);
        edtConfirmPassword.addTextChangedListener(validFieldsTextWatcher);

        imgFacebookPhotoFrame.setVisibility(View.INVISIBLE);
        imgProfilePhoto.setOnClickListener(this);
        imgFacebookPhotoFrame.setOnClickListener(this);
    }


    /**
     * Declared after the constructor, but as an instance field initializer it is created before
     * the constructor body runs, so it is non-null when registered there. It reads both fields
     * instead of the changed text, so one instance serves both fields.
     */
    final TextWatcher confirmPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String password = edtPassword.getText().toString();
            String confirmPassword = edtConfirmPassword.getText().toString();
            refreshConfirmPasswordStatus(password, confirmPassword);
        }

        // Shows no verdict while the confirmation could still become a match. With password
        // "abc123": confirm "abc" is a prefix and stays hidden, "abd" shows the error state, and
        // "abc123" shows success.
        private void refreshConfirmPasswordStatus(String password, String confirmPassword) {

            if (StringUtils.isEmpty(confirmPassword)) {
                hideConfirmStatus();
            } else {
                if (StringUtils.equals(password, confirmPassword)) {
                    showConfirmSuccess();
                } else if (password.startsWith(confirmPassword)) {
                    hideConfirmStatus();
                } else {
                    showConfirmError();
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    final TextWatcher validFieldsTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Recomputes all five checks after every edit of any watched field. This also re-enables
        // Continue after a failed email availability check has disabled it.
        @Override
        public void afterTextChanged(Editable s) {
            if (allFieldsAreFilled()) {
                btnContinue.setEnabled(true);
            } else {
                btnContinue.setEnabled(false);
            }
        }
    };

    private void showConfirmSuccess() {
        correctIncorrectConfirmPassword.setVisibility(View.VISIBLE);
        correctIncorrectConfirmPassword.setChecked(true);
    }

    private void showConfirmError() {
        correctIncorrectConfirmPassword.setVisibility(View.VISIBLE);
        correctIncorrectConfirmPassword.setChecked(false);
    }

    private void hideConfirmStatus() {
        correctIncorrectConfirmPassword.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the bound fields, so only views registered in the
        // constructor take any of these branches.
        if (v == btnContinue) {
            onContinueClicked();
        } else if (v == imgRegisterWithFacebook) {
            onFacebookLoginClicked(true);
        } else if (v == btnHideShowPassword) {
            onPasswordHiddenClicked();
        } else if (v == imgAddPhotoFromFacebook || v == imgProfilePhoto || v == imgFacebookPhotoFrame) {
            onAddPhotoClicked();
        } else if (v == lytContent || v == lytScrollSection) {
            onBkgClicked();
        }
    }

    /**
     * Only these four values are written here; birthday, Facebook id and photo data already in the
     * context stay unchanged. verifyEmailIsAvailable reads the email from the field again.
     */
    private void onContinueClicked() {
        registrationContext.setFirstName(edtFirstName.getText().toString());
        registrationContext.setLastName(edtLastName.getText().toString());
        registrationContext.setEmailAddress(edtEmailAddress.getText().toString());
        registrationContext.setPassword(edtPassword.getText().toString());

        verifyEmailIsAvailable();
    }

    private void onPasswordHiddenClicked() {
        if (btnHideShowPassword.isChecked()) {
            // Both branches put the cursor back at the end of the text after switching the input
            // type.
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            edtPassword.setSelection(edtPassword.length());
        } else {
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setSelection(edtPassword.length());
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus only ever sets the invalid state. Gaining focus clears it and also hides
        // the email-in-use message.
        if (v == edtEmailAddress && hasFocus == false) {
            validateEmail();
        } else if (v == edtEmailAddress && hasFocus) {
            edtEmailAddress.setInvalid(false);
            txtErrorEmailInUse.setVisibility(View.GONE);
        }

    }

    /**
     * Needs more than non-empty fields: non-blank names, an email accepted by EmailValidator, a
     * password accepted by PasswordVisitor and an exact match in the confirm field.
     */
    private boolean allFieldsAreFilled() {
        return isValidFirstName() && isValidLastName() && isValidEmail()
                && isValidPassword() && isValidConfirmPassword();
    }

    private void validateEmail() {
        if (!isValidEmail()) {
            edtEmailAddress.setInvalid(true);
        }
    }

    private boolean isValidFirstName() {
        return !StringUtils.isBlank(edtFirstName.getText().toString());
    }

    private boolean isValidLastName() {
        return !StringUtils.isBlank((edtLastName.getText().toString()));
    }

    private boolean isValidEmail() {
        // emptyIfNull makes the validator receive an empty string instead of null.
        return EmailValidator.validate(edtTextToString(edtEmailAddress));
    }

    private void verifyEmailIsAvailable() {
        // The request is asynchronous; the page moves on only inside the callback. If the response
        // is null, not ok or carries no data, a generic error dialog is shown and the user stays
        // on this page.
        UserFacade.checkEmailAvailability(edtEmailAddress.getText().toString(), new DqOperationCallback<CheckEmailAvailabilityResponse>(getContext()) {
            @Override
            protected void onResponse(CheckEmailAvailabilityResponse response) {

                if (response != null && response.isOk() && response.getData() != null) {

                    Boolean isEmailAvailable = response.getData().isValue();

                    if (isEmailAvailable) {
                        // Hide error
                        txtErrorEmailInUse.setVisibility(View.GONE);
                        // The context filled in onContinueClicked is passed on here.
                        pushPage(new RegistrationSecondPartPagePresenter(registrationContext));
                    } else {
                        // Show error and disable button
                        btnContinue.setEnabled(false);
                        // Continue stays disabled until the next edit of a watched field runs
                        // validFieldsTextWatcher again.
                        txtErrorEmailInUse.setVisibility(View.VISIBLE);
                    }

                } else {
                    Dialogs.showError(getContext(), R.string.networkRequest_genericError);
                }
            }
        });
    }

    private boolean isValidPassword() {
        String password = edtPassword.getText().toString();

        return PasswordVisitor.validatePassword(password);
    }

    private boolean isValidConfirmPassword() {
        String password = edtPassword.getText().toString();
        String confirmPassword = edtConfirmPassword.getText().toString();

        // Two empty strings match here, so this check alone does not require a password;
        // allFieldsAreFilled pairs it with isValidPassword.
        return StringUtils.equals(password, confirmPassword);
    }


    private String edtTextToString(EditText edtTxt) {
        return StringUtils.emptyIfNull(edtTxt.getText().toString());
    }

    /**
     * With override true, fields the user already typed are replaced by Facebook values; with
     * false, only empty fields are filled.
     */
    private void onFacebookLoginClicked(final boolean override) {

        FacebookFacade.getUserInfo(getParentActivity(), new FacebookFacade
                .CompletionCallback<FacebookUserInfo>() {

            @Override
            public void onComplete(FacebookUserInfo facebookUserInfo) {
                // A null result leaves the page unchanged.
                if (facebookUserInfo != null) {
                    setUserInfo(facebookUserInfo, override);
                }
            }
        });

    }


    private void setUserInfo(FacebookUserInfo facebookUserInfo, boolean override) {

        // Example: with override false and first name "Ann" already typed, the first name is kept
        // and only the empty fields are filled. Names are copied even when Facebook returns them
        // empty.
        if (override || StringUtils.isEmpty(edtFirstName.getText().toString())) {
            edtFirstName.setText(facebookUserInfo.getFirstName());
        }

        if (override || StringUtils.isEmpty(edtLastName.getText().toString())) {
            edtLastName.setText(facebookUserInfo.getLastName());
        }

        // The email is filled only when Facebook supplies a non-empty one, so an existing address
        // is never replaced with an empty one.
        if ((override || StringUtils.isEmpty(edtEmailAddress.getText().toString()))
                && !StringUtils.isEmpty(facebookUserInfo.getEmail())) {
            edtEmailAddress.setText(facebookUserInfo.getEmail());
        }

        // These are always written, even when override is false and the text fields were kept. The
        // photo flag makes the next tap on the photo area offer removal.
        registrationContext.setDateOfBirth(facebookUserInfo.getBirthday());
        registrationContext.setFacebookId(facebookUserInfo.getId());

        registrationContext.setUseFacebookProfileImage(true);
        registrationContext.setProfileImageUrl(facebookUserInfo.getPhoto());

        //show default image
        imgAddPhotoFromFacebook.setVisibility(View.INVISIBLE);
        imgFacebookPhotoFrame.setVisibility(View.VISIBLE);
        imgProfilePhoto.setVisibility(View.VISIBLE);
        // Shows the rounded default image first; loadProfileImage replaces it once the real photo
        // has loaded.
        imgProfilePhoto.setImageBitmap(BitmapVisitor.createRoundedBitmap(getContext(), R.drawable.img_fb_default, R.drawable.img_frame_photo));
        loadProfileImage(registrationContext.getProfileImageUrl());
    }

    private void loadProfileImage(String url) {

        // With an empty URL the default rounded image stays in place.
        if (!StringUtils.isEmpty(url)) {
            com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.load(url, imgProfilePhoto, new AsyncImageLoader.Visitor() {
                @Override
                public Bitmap visit(Bitmap image) {
                    // A downloaded bitmap is rounded and framed the same way as the placeholder; a
                    // null image stays null.
                    return image != null ? BitmapVisitor.createRoundedBitmap(getContext(), image, R.drawable.img_frame_photo) : null;
                }

                @Override
                public void postVisit() {

                }
            });
        }
    }

    private void onAddPhotoClicked() {

        hideKeyboard(getView());

        // With a Facebook photo in use, tapping asks for confirmation before removing it;
        // otherwise it runs the Facebook lookup.
        if (registrationContext.isUseFacebookProfileImage()) {
            DqCustomDialog.show(getContext(), getString(R.string.createAccountActivity_removeFbPhoto), getString(R.string.btn_cancel), getString(R.string.btn_ok), true, new DqCustomDialog.Callback() {
                @Override
                public void onButtonLeftClicked() {

                }

                @Override
                public void onButtonRightClicked() {

                    if (!StringUtils.isEmpty(registrationContext.getProfileImageUrl())) {
                        // Drops the cached image for this URL. The URL itself stays in the
                        // context; only the flag set below changes.
                        com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.evict(registrationContext.getProfileImageUrl());
                    }

                    // Restores the add-photo state that the constructor set up.
                    imgAddPhotoFromFacebook.setVisibility(View.VISIBLE);
                    imgFacebookPhotoFrame.setVisibility(View.INVISIBLE);
                    imgProfilePhoto.setVisibility(View.INVISIBLE);
                    registrationContext.setUseFacebookProfileImage(false);

                }
            });
        } else {
            // Fetches Facebook data with override false, so fields the user already filled are
            // kept.
            onFacebookLoginClicked(false);
        }


    }

    @Override
    public String getPageTitle() {
        return getString(R.string.dashboardActivity_registrationFirstPageTitle);
    }

    /**
     * Tapping empty page space only dismisses the keyboard.
     */
    private void onBkgClicked() {
        hideKeyboard(getView());
    }
}
