/*
 * A one-button alert whose view comes from the dlg_dq_alert layout through the Presenter base,
 * with a message and an OK button. Settings go into the presenter first, and build then wraps its
 * view in a new Dialog that copies the cancelable flag and wires the button and the cancel event
 * to the optional Callback. The static build and show methods set everything in one call, and the
 * shorter show overloads default to cancelable with the OK label.
 */
package com.welvotra.dairyqueen.mydq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class DqAlertDialog extends Presenter {

	@UiField
	private TextView txtMessage;

	@UiField
	private Button btnOk;

	private Callback callback;

	/**
	 * Defaults to true, which lets back and outside touches cancel the dialog unless a caller
	 * turns it off.
	 */
	private boolean isCancelable = true;

	public DqAlertDialog(final Context context) {
		super(context, R.layout.dlg_dq_alert);
		// btnOk is used right after super, so the base constructor must have bound the field. The
		// default label is the btn_ok string in upper case, for example "Ok" becomes "OK".
		btnOk.setText(getString(R.string.btn_ok).toUpperCase());
	}

	public void setMessage(final CharSequence message) {
		txtMessage.setText(message);
	}
	
	public void setTextButton(final CharSequence textButton) {
		// The text is set exactly as given; only the default label is upper-cased.
		btnOk.setText(textButton);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public boolean isCancelable() {
		return this.isCancelable;
	}

	public void setCancelable(final boolean isCancelable) {
		this.isCancelable = isCancelable;
	}

	/**
	 * The cancelable flag is read only here, so setCancelable must come before build. The message
	 * and button text live on the shared view and can still change afterwards.
	 */
	public Dialog build() {
		// Initialize a dialog.
		final Dialog alertDialog = new Dialog(getContext(), R.style.DqCustomDialog);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// The dialog is dismissed before the callback runs, so onOkClicked runs with the
				// dialog already closing.
				alertDialog.dismiss();

				if (DqAlertDialog.this.callback != null) {
					DqAlertDialog.this.callback.onOkClicked();
				}
			}
		});

		// One flag controls both the back key and touches outside the window.
		alertDialog.setCancelable(this.isCancelable);
		alertDialog.setCanceledOnTouchOutside(this.isCancelable);

		this.getView().setBackgroundResource(R.drawable.dialog_full_holo_light);
		alertDialog.setContentView(this.getView());
		// Only back or an outside touch counts as a cancel; the OK button dismisses without
		// cancelling, so each close path reaches exactly one callback method.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				if (DqAlertDialog.this.callback != null) {
					DqAlertDialog.this.callback.onCancel();
				}
			}
		});

		final Window window = alertDialog.getWindow();
		// A transparent window background makes the view's own background resource the visible
		// frame.
		window.setBackgroundDrawable(new ColorDrawable(this.getContext().getResources().getColor(R.color.transparent)));
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.DqCustomDialog);

		return alertDialog;
	}

	public Dialog show() {
		final Dialog dlg = this.build();
		dlg.show();

		return dlg;
	}

	/**
	 * Presentation methods.
	 */

	public static Dialog build(final Context context, final String message, final String textButton, final boolean isCancelable) {
		final DqAlertDialog dlg = new DqAlertDialog(context);
		dlg.setCancelable(isCancelable);
		dlg.setMessage(message);
		// With a null textButton, the upper-cased default OK label stays.
		if (textButton != null) {
			dlg.setTextButton(textButton);
		}
		return dlg.build();
	}

	public static Dialog show(final Context context, final String message, final String textButton, final boolean isCancelable) {
		final Dialog dlg = build(context, message, textButton, isCancelable);
		dlg.show();

		return dlg;
	}

	public static Dialog show(final Context context, final String message, final String textButton) {
		return show(context, message, textButton, true);
	}

	public static Dialog show(final Context context, final String message) {
		return show(context, message, null, true);
	}

	/**
	 * Receives the two ways this dialog can close: cancel (back or outside touch) or the OK
	 * button.
	 */
	public static interface Callback {

		void onCancel();

		void onOkClicked();
	}
}
