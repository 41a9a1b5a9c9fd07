/*
 * A small non-cancelable loading dialog that shows a spinning image from the dlg_dq_progress
 * layout. build wraps the presenter's view in a transparent, content-sized Dialog and starts a
 * never-ending rotation of the image. The show methods build and then show the dialog, ignoring
 * any exception from showing, and return the dialog so the caller can dismiss it.
 */
package com.welvotra.dairyqueen.mydq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class DqProgressDialog extends Presenter {

	@UiField
	private ImageView imgProgress;

	// Progress rotation duration in milliseconds.
	private static final int ROTATION_DURATION = 1200;

	public DqProgressDialog(final Context context) {
		super(context, R.layout.dlg_dq_progress);
	}

	public Dialog build() {
		final Dialog alertDialog = new Dialog(this.getContext(), R.style.DqProgressDialog);
		// Back and outside touches are both disabled, so only a dismiss call from code closes it.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		// Both the view and the window are transparent, so only the image is visible.
		this.getView().setBackgroundDrawable(new ColorDrawable(this.getContext().getResources().getColor(R.color.transparent)));
		alertDialog.setContentView(this.getView());

		final Window window = alertDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(this.getContext().getResources().getColor(R.color.transparent)));
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.DqProgressDialog);

		// The rotation starts as soon as the dialog is built, before it is shown.
		this.startAnimation();

		return alertDialog;
	}

	private void startAnimation() {
		imgProgress.startAnimation(this.getAnimation());
	}

	private Animation getAnimation() {
		// Turns from 0 to 360 degrees around the image's own centre, at half its width and half
		// its height.
		final RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setRepeatCount(RotateAnimation.INFINITE);
		// A linear interpolator with infinite repeats gives a constant speed of one turn every
		// 1200 ms.
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(ROTATION_DURATION);

		return animation;
	}

	public Dialog show() {
		final Dialog dlg = this.build();

		// An exception while showing is dropped, and the dialog is still returned so the caller
		// can dismiss it later.
		try {
			dlg.show();
		}
		catch (Exception e) {
		}

		return dlg;
	}

	/**
	 * Presentation methods.
	 */

	public static Dialog build(final Context context) {
		final DqProgressDialog dlg = new DqProgressDialog(context);
		return dlg.build();
	}

	public static Dialog show(final Context context) {
		final Dialog dlg = build(context);
		try {
			dlg.show();
		}
		catch (Exception e) {
		}

		return dlg;
	}
}
