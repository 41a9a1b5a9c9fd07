/*
 * Takes a four-digit PIN typed into edtPin, and reflects each digit in one of four indicator
 * images. A TextWatcher routes every text change to onPinChanged, which redraws the indicators and
 * enables submit only at exactly four characters. Submit hands the PIN to the Callback. "Forgot
 * PIN" launches password verification, and its result comes back through onActivityResult. On
 * success this pushes a CreateForgotPinPagePresenter whose callback clears this page via reset.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.verifypin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.tools.ActivityTools;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class PinPagePresenter extends PagePresenter implements OnClickListener, HasPageTitle
{
	private static final int PIN_LENGTH = 4;

	@UiField
	private TextView txtForgotPin;
	@UiField
	private EditText edtPin;
	@UiField
	private ImageView imgPin1;
	@UiField
	private ImageView imgPin2;
	@UiField
	private ImageView imgPin3;
	@UiField
	private ImageView imgPin4;
	@UiField
	private Button btnSubmit;
	@UiField
	private LinearLayout lytBg;

	private final Callback<String> callback;

	public PinPagePresenter(Context context, Callback<String> callback)
	{
		super(context, R.layout.page_pin);
		this.callback = callback;
		
		setupUI();
	}

	/**
	 * Every listener targets this class, and onClick tells them apart by view identity.
	 */
	private void setupUI()
	{
		TextWatcher tw = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// This fires for programmatic setText too, so setPin and reset also refresh the
				// indicators and the submit button.
				onPinChanged();
			}
		};

		imgPin1.setOnClickListener(this);
		imgPin2.setOnClickListener(this);
		imgPin3.setOnClickListener(this);
		imgPin4.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		txtForgotPin.setOnClickListener(this);
		lytBg.setOnClickListener(this);

		edtPin.addTextChangedListener(tw);
	}

	@Override
	public void onClick(View v)
	{
		if (v == btnSubmit)
		{
			onSubmitClicked();
		} else if (v == imgPin1)
		{
			onPinClicked(0);
		} else if (v == imgPin2)
		{
			onPinClicked(1);
		} else if (v == imgPin3)
		{
			onPinClicked(2);
		} else if (v == imgPin4)
		{
			onPinClicked(3);
		} else if (v == txtForgotPin)
		{
			onForgotPinClicked();
		} else if (v == lytBg)
		{
			// Tapping the background only dismisses the keyboard.
			hideKeyboard(getView());
		}
	}

	private void onForgotPinClicked()
	{
		VerifyPasswordActivity.verifyPassword(
			this.getParentActivity(),
			getString(R.string.verifyPinActivity_forgotPinTitle),
			null,
			true);
	}

	/**
	 * Requests focus before showing the soft input, so the keyboard attaches to this field.
	 */
	private void focus(EditText edt)
	{
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(
			Context.INPUT_METHOD_SERVICE);
		edt.requestFocus();
		imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onShow() {
		super.onShow();
		
		focus(edtPin);
	}
	
	private void onSubmitClicked()
	{
		// An incomplete PIN never reaches the callback; the field is refocused so the user can
		// keep typing.
		if (validate())
		{
			String pin = getPin();
			hideKeyboard(getView());
			if(callback != null) {
				callback.onResult(pin);
			}
		} else
		{
			focus(edtPin);
		}
	}

	/**
	 * Text longer than four characters is cut, e.g. "12345" becomes "1234".
	 */
	private String getPin()
	{
		String pin = edtPin.getText().toString();
		if (pin.length() > PIN_LENGTH)
		{
			pin = pin.substring(0, PIN_LENGTH);
		}

		return pin;
	}
	
	/**
	 * Tapping indicator i keeps only the first i digits. With "123", tapping the second dot (index
	 * 1) leaves "1". Tapping the fourth dot (index 3) changes nothing, since the length 3 is not
	 * greater than 3.
	 */
	private void onPinClicked(int index)
	{
		String pin = getPin();
		if (pin.length() > index)
		{
			setPin(pin.substring(0, index));
		}
		
		focus(edtPin);
	}
	
	private void setPin(String pin){
		edtPin.setText(pin);
		// Puts the cursor at the end so further typing appends.
		edtPin.setSelection(pin.length());
	}

	private void onPinChanged()
	{
		String pin = edtPin.getText().toString();
		// Dot i is filled when the text has more than i characters. "12" gives ENTER, ENTER,
		// BLANK, BLANK.
		for (int i = 0; i < PIN_LENGTH; i++)
		{
			if (pin.length() <= i)
			{
				setPinStatus(i, ImageStatus.BLANK);
			} else
			{
				setPinStatus(i, ImageStatus.ENTER);
			}
		}
		
		btnSubmit.setEnabled(validate());
	}
	
	/**
	 * Clears the entry and refocuses. The explicit setEnabled leaves submit disabled, since an
	 * empty PIN fails validate.
	 */
	public void reset(){
		setPin("");
		focus(edtPin);
		
		btnSubmit.setEnabled(validate());
	}

	private enum ImageStatus
	{
		BLANK, ENTER, FAILED
	}

	private int getImageResourceId(ImageStatus status)
	{
		int id;
		switch (status)
		{
			case BLANK:
				id = R.drawable.ic_pin_blank;
				break;
			case ENTER:
				id = R.drawable.ic_pin_enter;
				break;
			case FAILED:
				id = R.drawable.ic_pin_failed;
				break;

			default:
				id = R.drawable.ic_pin_blank;
				break;
		}
		return id;
	}

	/**
	 * Any index other than 0–2 maps to the fourth image.
	 */
	private ImageView getPinImageView(int index)
	{
		ImageView imgPin;
		switch (index)
		{
			case 0:
				imgPin = imgPin1;
				break;
			case 1:
				imgPin = imgPin2;
				break;
			case 2:
				imgPin = imgPin3;
				break;
			default:
				imgPin = imgPin4;
				break;
		}
		return imgPin;
	}

	private void setPinStatus(int index, ImageStatus status)
	{
		int resId = getImageResourceId(status);
		ImageView imgPin = getPinImageView(index);
		imgPin.setImageResource(resId);
	}

	private boolean validate()
	{
		String pin = getPin();
		// True only for exactly four characters after truncation.
		return !StringUtils.isEmpty(pin) && pin.length() == PIN_LENGTH;
	}
	
	@Override
	public String getPageTitle()
	{
		return getString(R.string.verifyPinActivity_enterPin);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// request code of the password verification started by onForgotPinClicked
		if (requestCode == VerifyPasswordActivity.VERIFY_PASSWORD_REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				onPasswordVerified();
			} else if (resultCode == VerifyPasswordActivity.RESULT_ACCOUNT_LOCKED)
			{
				// the account has been locked
				UserTools.onAccountLocked(this.getParentActivity());
			}
		}
	}

	private void onPasswordVerified()
	{
		// The new page is pushed without animation. Its callback resets this page only when a
		// non-empty PIN comes back.
		ActivityTools.pushPageNotAnimated(
			this.getParentActivity(),
			new CreateForgotPinPagePresenter(this.getContext(), new Callback<String>()
			{
				@Override
				public void onResult(String pin)
				{
					if(!StringUtils.isEmpty(pin)) {
						PinPagePresenter.this.reset();
					}
				}
			}));
	}
}
