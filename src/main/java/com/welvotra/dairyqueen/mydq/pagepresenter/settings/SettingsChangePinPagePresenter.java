/*
 * Collects a four-digit new PIN and its confirmation through one text field: the first four
 * characters are the new PIN and anything after them is the confirmation, mirrored onto two rows
 * of four images. After each edit, the new-PIN row shows which positions are filled. The confirm
 * row compares each confirmation digit against the PIN digit at the same position, and an image
 * shakes whenever it changes to the failed state. Tapping any image cuts the text back to just
 * before that position and refocuses the field. Submit is enabled only when both halves match at
 * full length; a good server response marks a PIN as set, then shows a dialog whose button goes
 * back and passes the new PIN to the optional callback.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.settings;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.VerifyPinActivity;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.UserFacade;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;
import com.dradelio.libdroid.tools.StringUtils;

public class SettingsChangePinPagePresenter extends PagePresenter implements View.OnClickListener, HasPageTitle {

	private static final int PIN_LENGTH = 4;
	private final Handler handler = new Handler();
	@UiField
	private ImageView imgPin1;
	@UiField
	private ImageView imgPin2;
	@UiField
	private ImageView imgPin3;
	@UiField
	private ImageView imgPin4;
	@UiField
	private ImageView imgConfirmPin1;
	@UiField
	private ImageView imgConfirmPin2;
	@UiField
	private ImageView imgConfirmPin3;
	@UiField
	private ImageView imgConfirmPin4;
	@UiField
	private Button btnSubmit;
	@UiField
	private LinearLayout lytBg;
	@UiField
	private EditText edtPin;

	private final Callback<String> callback;
	/**
	 * Holds the last status shown at each confirm position, so a shake fires only when a position
	 * changes into FAILED. Entries start null, so the first FAILED at any position shakes.
	 */
	private final ImageStatus[] confirmPinStates = new ImageStatus[PIN_LENGTH];
	
	/**
	 * Each status maps to one drawable in getImageResourceId.
	 */
	private enum ImageStatus {
		BLANK, ENTER, FAILED
	}

	public SettingsChangePinPagePresenter(Context context, Callback<String> callback) {
		super(context, R.layout.page_settings_change_pin);
		// The callback may be null; onPinUpdated checks it before use.
		this.callback = callback;
		setupUI();
	}

	private void setupUI() {
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty method
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// empty method
			}

			@Override
			public void afterTextChanged(Editable s) {
				onPinChanged();
			}
		};

		imgPin1.setOnClickListener(this);
		imgPin2.setOnClickListener(this);
		imgPin3.setOnClickListener(this);
		imgPin4.setOnClickListener(this);
		
		imgConfirmPin1.setOnClickListener(this);
		imgConfirmPin2.setOnClickListener(this);
		imgConfirmPin3.setOnClickListener(this);
		imgConfirmPin4.setOnClickListener(this);

		btnSubmit.setOnClickListener(this);
		lytBg.setOnClickListener(this);

		// The images only display state; every digit lives in edtPin's text.
		edtPin.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSubmit) {
			onSubmitClicked();
		}
		else if (v == imgPin1) {
			onPinClicked(0);
		}
		else if (v == imgPin2) {
			onPinClicked(1);
		}
		else if (v == imgPin3) {
			onPinClicked(2);
		}
		else if (v == imgPin4) {
			onPinClicked(3);
		}
		else if (v == imgConfirmPin1) {
			onConfirmPinClicked(0);
		}
		else if (v == imgConfirmPin2) {
			onConfirmPinClicked(1);
		}
		else if (v == imgConfirmPin3) {
			onConfirmPinClicked(2);
		}
		else if (v == imgConfirmPin4) {
			onConfirmPinClicked(3);
		}
		else if (v == lytBg) {
			hideKeyboard(getView());
		}
	}

	private void focus(EditText editText) {
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		editText.requestFocus();
		mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Focusing the field when the page is shown asks the input method to open so the user can
		// start typing at once.
		focus(edtPin);
	}

	private void onSubmitClicked() {
		if (validate()) {
			final String newPin = getNewPin();
			// Every update request sends the secure flag as true.
			final boolean secureFlag = true;
			UserFacade.updatePIN(UserSettings.getToken(), newPin, secureFlag, new DqOperationCallback<GatewayResponse>(getContext()) {
				@Override
				protected void onResponse(GatewayResponse response) {
					if (response == null || !response.isOk()) {
						Dialogs.showError(getContext(), getString(R.string.networkRequest_genericError));
					} else {
						// The has-PIN flag is set only after the server accepts the new PIN.
						VerifyPinActivity.setHasPin(true);
						onPinUpdated(newPin);
					}
				}
			});
		}
	}

	public void onPinUpdated(final String newPin) {
		DqCustomDialog.showLeftButtonOnly(getContext(),
				getString(R.string.settings_changeSuccess),
				getString(R.string.btn_ok), false,
				new DqCustomDialog.Callback() {

					@Override
					public void onButtonRightClicked() {
						// Do nothing
					}

					@Override
					public void onButtonLeftClicked() {
						// The page is left before the callback receives the PIN.
						getParentActivity().onBackPressed();

						if(callback != null) {
							callback.onResult(newPin);
						}
					}
				});
	}

	private String getNewPin() {
		String pin = edtPin.getText().toString();

		// For example, "12345678" gives "1234", and "12" stays "12".
		if (pin.length() > PIN_LENGTH) {
			pin = pin.substring(0, PIN_LENGTH);
		}

		return pin;
	}

	private String getConfirmPin() {
		String pin = edtPin.getText().toString();

		if (pin.length() > PIN_LENGTH) {
			// Everything after the fourth character is the confirmation: "123456" gives "56", and
			// any text of four characters or fewer gives "".
			pin = pin.substring(PIN_LENGTH);
		} else {
			pin = "";
		}

		return pin;
	}

	private void onPinClicked(int index) {
		String pin = getNewPin();
		// Only positions already filled truncate the text, which also erases the whole
		// confirmation. With "123456", tapping the second image leaves "1". Tapping an unfilled
		// position just refocuses the field.
		if (pin.length() > index) {
			pin = pin.substring(0, index);
			setPin(pin);
		}
		focus(edtPin);
	}

	private void onConfirmPinClicked(int index) {
		String pin = edtPin.getText().toString();
		// Confirm positions are offset by PIN_LENGTH. With "123456", tapping the first confirm
		// image leaves "1234", which clears the confirmation.
		if (pin.length() > index+PIN_LENGTH) {
			pin = pin.substring(0, index+PIN_LENGTH);
			setPin(pin);
		}
		focus(edtPin);
	}
	
	private void setPin(String pin) {
		edtPin.setText(pin);
		// The cursor goes after the last character so later typing appends.
		edtPin.setSelection(pin.length());
	}
	
	private void onPinChanged() {
		String pin = edtPin.getText().toString();
		// Only the first four characters affect this row; onConfirmPinChanged then redraws the
		// confirm row and the button.
		for (int i = 0; i < PIN_LENGTH; i++) {
			if (pin.length() <= i) {
				setPinStatus(i, ImageStatus.BLANK);
			} else {
				setPinStatus(i, ImageStatus.ENTER);
			}
		}
		onConfirmPinChanged();
	}

	private void onConfirmPinChanged() {
		String pin = getNewPin();
		String confirmPin = getConfirmPin();
		// With PIN "1234" and confirmation "13", position 0 shows ENTER, position 1 shows FAILED
		// because '3' differs from '2', and positions 2 and 3 show BLANK.
		for (int i = 0; i < PIN_LENGTH; i++) {
			if (confirmPin.length() <= i) {
				setConfirmPinStatus(i, ImageStatus.BLANK);
			} else if (pin.length() > i && pin.charAt(i) == confirmPin.charAt(i)) {
				setConfirmPinStatus(i, ImageStatus.ENTER);
			} else {
				setConfirmPinStatus(i, ImageStatus.FAILED);
			}
		}
		
		btnSubmit.setEnabled(validate());
	}

	private int getImageResourceId(ImageStatus imageStatus) {
		int id;
		switch (imageStatus) {
		case FAILED:
			id = R.drawable.ic_pin_failed;
			break;
		case ENTER:
			id = R.drawable.ic_pin_enter;
			break;
		case BLANK:
		default:
			id = R.drawable.ic_pin_blank;
			break;
		}
		return id;
	}
	
	/**
	 * An index outside 0–3 falls back to the fourth image, as does the confirm-row lookup below.
	 */
	private ImageView getPinImageView(int index) {
		ImageView imageView;
		switch (index) {
		case 0:
			imageView = imgPin1;
			break;
		case 1:
			imageView = imgPin2;
			break;
		case 2:
			imageView = imgPin3;
			break;
		case 3:
		default:
			imageView = imgPin4;
			break;
		}
		return imageView;
	}

	private ImageView getConfirmPinImageView(int index) {
		ImageView imageView;
		switch (index) {
		case 0:
			imageView = imgConfirmPin1;
			break;
		case 1:
			imageView = imgConfirmPin2;
			break;
		case 2:
			imageView = imgConfirmPin3;
			break;
		case 3:
		default:
			imageView = imgConfirmPin4;
			break;
		}
		return imageView;
	}

	private void setPinStatus(int index, ImageStatus imageStatus) {
		int resId = getImageResourceId(imageStatus);
		ImageView imageView = getPinImageView(index);

		imageView.setImageResource(resId);
	}

	private void setConfirmPinStatus(int index, ImageStatus imageStatus) {
		int resId = getImageResourceId(imageStatus);
		ImageView imageView = getConfirmPinImageView(index);

		imageView.setImageResource(resId);

		// The status is compared before it is stored, so an image that is already failed does not
		// shake again while the user keeps typing.
		if (imageStatus == ImageStatus.FAILED && confirmPinStates[index] != imageStatus) {
			shake(imageView);
		}

		confirmPinStates[index] = imageStatus;
	}

	private void shake(ImageView imageView) {
		// The image moves toward an offset of 16 converted by DpVisitor.toPixels, over 1000 ms.
		// Because the custom interpolator returns 0 at the end, the image comes to rest where it
		// started.
		ViewPropertyAnimator.animate(imageView).translationX(DpVisitor.toPixels(16f)).setInterpolator(getShakeInterpolator()).setDuration(1000).start();
	}

	private Interpolator getShakeInterpolator() {
		// This slows the input with the decelerating curve, runs it through five sine cycles, then
		// scales it by (1 - input). The swing therefore shrinks to 0: at input 1 the cycle value
		// is sin(10π) = 0 and the scale factor is also 0.
		final CycleInterpolator cycleInterpolator = new CycleInterpolator(5);
		final LinearInterpolator linearInterpolator = new LinearInterpolator();
		final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
		final Interpolator interpolator = new Interpolator() {

			@Override
			public float getInterpolation(float input) {
				float result;
				float decelerated = decelerateInterpolator.getInterpolation(input);
				result = cycleInterpolator.getInterpolation(decelerated);
				result *= (1 - linearInterpolator.getInterpolation(input));
				return result;
			}
		};

		return interpolator;
	}

	private boolean validate() {
		String pin = getNewPin();
		String confirm = getConfirmPin();

		// For example, "12341234" passes. "1234123" fails because the confirmation is shorter, and
		// "123412345" fails because the confirmation is longer.
		return !StringUtils.isEmpty(pin) && (pin.length() == PIN_LENGTH) && StringUtils.equals(pin, confirm);
	}

	@Override
	public String getPageTitle() {
		return getString(R.string.settings_change_pin_title);
	}
}
