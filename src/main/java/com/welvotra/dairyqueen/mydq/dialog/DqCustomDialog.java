/*
 * A two-button confirmation dialog, or a left-button-only one, built from the dlg_dq_custom
 * layout. The message, button labels, cancelable flag and Callback are stored as fields, and
 * show(boolean) then creates the Dialog and builds the view from them. In that view each button
 * dismisses the dialog and then reports its click to the callback. The static show and
 * showLeftButtonOnly methods fill the fields and call show with false or true.
 */
package com.welvotra.dairyqueen.mydq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.PagePresenter;

public class DqCustomDialog {

	/**
	 * Model
	 */

	private String message = "";
	/**
	 * Null labels are shown as empty buttons by setButtonText.
	 */
	private String textButtonLeft;
	private String textButtonRight;
	/**
	 * The callback is told only about button clicks; a cancel through back or an outside touch
	 * closes the dialog with no call.
	 */
	private Callback callback;
	private boolean isCancelable = true;

	private final Context context;

	public DqCustomDialog(final Context context) {
		this.context = context;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public String getTextButtonLeft() {
		return textButtonLeft;
	}

	public void setTextButtonLeft(final String textButtonLeft) {
		this.textButtonLeft = textButtonLeft;
	}

	public String getTextButtonRight() {
		return textButtonRight;
	}

	public void setTextButtonRight(final String textButtonRight) {
		this.textButtonRight = textButtonRight;
	}

	public boolean isCancelable() {
		return this.isCancelable;
	}

	public void setCancelable(final boolean isCancelable) {
		this.isCancelable = isCancelable;
	}

	/**
	 * Presenter
	 */

	private View buildView(final boolean disableRightButton, final Dialog alertDialog) {
		final PagePresenter presenter = new PagePresenter(this.context, R.layout.dlg_dq_custom);

		final TextView txtMessage = (TextView) presenter.findViewWithTag("txtMessage");
		final Button btnLeft = (Button) presenter.findViewWithTag("btnLeft");
		final Button btnRight = (Button) presenter.findViewWithTag("btnRight");

		// When the right button is hidden, the left button gets the text_flat_button colour list
		// instead of its layout colour.
		if (disableRightButton) {
			btnRight.setVisibility(View.GONE);
			btnLeft.setTextColor(context.getResources().getColorStateList(R.color.text_flat_button));
		}
		else {
			btnRight.setVisibility(View.VISIBLE);
		}

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Both buttons dismiss before calling back, so the callback cannot keep the dialog
				// open.
				alertDialog.dismiss();

				if (DqCustomDialog.this.callback != null) {
					DqCustomDialog.this.callback.onButtonLeftClicked();
				}
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				alertDialog.dismiss();

				if (DqCustomDialog.this.callback != null) {
					DqCustomDialog.this.callback.onButtonRightClicked();
				}
			}
		});

		this.setButtonText(btnLeft, textButtonLeft);
		this.setButtonText(btnRight, textButtonRight);

		// message defaults to "", so an unset message shows empty text.
		txtMessage.setText(this.message);

		return presenter.getView();
	}

	/**
	 * Passing true shows only the left button. The fields are read now, so any later setter calls
	 * do not change this dialog.
	 */
	public Dialog show(final boolean disableRightButton) {
		// Initialize a dialog.
		final Dialog alertDialog = new Dialog(this.context, R.style.DqCustomDialog);

		final View view = buildView(disableRightButton, alertDialog);

		// One flag governs both back-key cancel and outside-touch cancel.
		alertDialog.setCancelable(this.isCancelable);
		alertDialog.setCanceledOnTouchOutside(this.isCancelable);

		view.setBackgroundResource(R.drawable.dialog_full_holo_light);
		alertDialog.setContentView(view);

		final Window window = alertDialog.getWindow();
		// A transparent window lets the view's own background resource give the visible frame. The
		// window fills the width and is as tall as its content.
		window.setBackgroundDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.transparent)));
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.DqCustomDialog);

		alertDialog.show();

		return alertDialog;
	}

	/**
	 * Upper-cases with the default locale, for example "yes" becomes "YES"; null gives an empty
	 * label.
	 */
	private void setButtonText(final Button btn, final String text) {
		if (text != null) {
			btn.setText(text.toUpperCase());
		}
		else {
			btn.setText("");
		}
	}

	// Callback
	public static interface Callback {

		void onButtonLeftClicked();

		void onButtonRightClicked();
	}

	public static Dialog show(final Context context, final String message, final String textButtonLeft, final String textButtonRight, final boolean isCancelable, final Callback callback) {
		final DqCustomDialog dlg = new DqCustomDialog(context);
		dlg.setCancelable(isCancelable);
		dlg.setMessage(message);
		dlg.setTextButtonLeft(textButtonLeft);
		dlg.setTextButtonRight(textButtonRight);
		dlg.setCallback(callback);

		return dlg.show(false);
	}

	public static Dialog show(final Context context, final String message, final String textButtonLeft, final String textButtonRight, final Callback callback) {
		// Defaults to cancelable.
		return DqCustomDialog.show(context, message, textButtonLeft, textButtonRight, true, callback);
	}

	public static Dialog showLeftButtonOnly(final Context context, final String message, final String textButtonLeft, final boolean isCancelable, final Callback callback) {
		final DqCustomDialog dlg = new DqCustomDialog(context);
		dlg.setCancelable(isCancelable);
		dlg.setMessage(message);
		dlg.setTextButtonLeft(textButtonLeft);
		// The right label is cleared, since show(true) hides that button anyway.
		dlg.setTextButtonRight(null);
		dlg.setCallback(callback);

		return dlg.show(true);
	}

	public static Dialog showLeftButtonOnly(final Context context, final String message, final String textButtonLeft, final Callback callback) {
		// Defaults to cancelable.
		return DqCustomDialog.showLeftButtonOnly(context, message, textButtonLeft, true, callback);
	}
}
