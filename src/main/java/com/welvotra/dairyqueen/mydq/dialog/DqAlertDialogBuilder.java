/*
 * A fluent builder that collects optional alert settings and applies them to a new DqAlertDialog
 * when show is called. Each setter stores a value and returns the builder for chaining. Settings
 * left unset keep DqAlertDialog's defaults: no message, the upper-cased OK label, no callback and
 * cancelable.
 */
package com.welvotra.dairyqueen.mydq.dialog;

import android.app.Dialog;
import android.content.Context;

public class DqAlertDialogBuilder {

	private CharSequence message;
	private CharSequence textButton;
	/**
	 * A boxed Boolean, so null means "not set" and leaves DqAlertDialog's default of true in
	 * place.
	 */
	private Boolean cancelable;
	private DqAlertDialog.Callback callback;
	private final Context context;
	
	public DqAlertDialogBuilder(final Context context) {
		this.context = context;
	}

	public DqAlertDialogBuilder setMessage(final String message) {
		this.message = message;
		return this;
	}
	
	public DqAlertDialogBuilder setMessage(final int messageId) {
		// getText keeps any styling in the resource, which is why message is held as a
		// CharSequence.
		this.message = context.getResources().getText(messageId);
		return this;
	}
	
	public DqAlertDialogBuilder setTextButton(final String textButton) {
		this.textButton = textButton;
		return this;
	}
	
	public DqAlertDialogBuilder setTextButton(final int textButtonId) {
		// Button text given here is not upper-cased, unlike DqAlertDialog's default label.
		this.textButton = context.getResources().getText(textButtonId);
		return this;
	}

	public DqAlertDialogBuilder setCancelable(final boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public static DqAlertDialogBuilder getInstance(final Context context) {
		return new DqAlertDialogBuilder(context);
	}

	public DqAlertDialogBuilder setCallback(final DqAlertDialog.Callback callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * Each call builds and shows a new dialog, so the same builder can be shown more than once.
	 */
	public Dialog show() {
		final DqAlertDialog dqAlertDialog = new DqAlertDialog(context);
	
		if (message != null) {
			dqAlertDialog.setMessage(message);
		}
		
		if (textButton != null) {
			dqAlertDialog.setTextButton(textButton);
		}
		
		if (callback != null) {
			dqAlertDialog.setCallback(callback);
		}
		
		if (cancelable != null) {
			dqAlertDialog.setCancelable(cancelable);
		}
		
		return dqAlertDialog.show();
	}
}
