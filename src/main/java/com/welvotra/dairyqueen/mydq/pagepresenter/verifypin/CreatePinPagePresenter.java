/*
 * Reuses the settings change-PIN page as a first-time PIN creation page, with its own prompt and
 * title. The finished PIN goes to a Callback instead of the parent's handling.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.verifypin;

import android.content.Context;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.pagepresenter.settings.SettingsChangePinPagePresenter;
import com.dradelio.libdroid.presenter.UiField;

public class CreatePinPagePresenter extends SettingsChangePinPagePresenter{
	
	@UiField
	private TextView txtEnterNewPin;
	
	private final Callback<String> callback;

	public CreatePinPagePresenter(Context context, Callback<String> callback) {
		// null is passed as the parent's second argument; the PIN result is handled by overriding
		// onPinUpdated.
		super(context, null);
		
		this.callback = callback;
		
		// The inherited prompt label is replaced with the plain "enter PIN" text.
		this.txtEnterNewPin.setText(R.string.verifyPinActivity_enterPin);
	}
	
	@Override
	public void onPinUpdated(String pin) {
		if(callback != null) {
			callback.onResult(pin);
		}
	}
	
	@Override
	public String getPageTitle() {
		return getString(R.string.verifyPinActivity_createPin);
	}
	
}
