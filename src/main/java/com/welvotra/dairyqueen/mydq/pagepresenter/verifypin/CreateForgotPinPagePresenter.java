/*
 * Runs the create-PIN flow reached from "forgot PIN", with its own title, and steps back a page
 * before the new PIN goes to the callback.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.verifypin;

import android.content.Context;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.Callback;

public class CreateForgotPinPagePresenter extends CreatePinPagePresenter {

	public CreateForgotPinPagePresenter(Context context, Callback<String> callback) {
		super(context, callback);
	}

	@Override
	public void onPinUpdated(String pin) {
		// Calls showPreviousPage first, and then super forwards the PIN to the callback.
		showPreviousPage();
		super.onPinUpdated(pin);
	}

	@Override
	public String getPageTitle() {
		return getString(R.string.verifyPinActivity_forgotPinTitle);
	}
}
