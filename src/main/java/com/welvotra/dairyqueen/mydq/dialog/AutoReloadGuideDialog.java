/*
 * A full-screen guide dialog that inflates its layout in onCreate and closes when the user taps
 * the view tagged lytContent. The constructor is private, so the static show method is the only
 * way to create and display it.
 */
package com.welvotra.dairyqueen.mydq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.welvotra.dairyqueen.mydq.R;

public class AutoReloadGuideDialog extends Dialog {

	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds the dialog.
	 */
	private final Handler handler = new Handler();

	private AutoReloadGuideDialog(final Context context) {
		super(context, R.style.FullScreenDialog);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final View view = this.getLayoutInflater().inflate(R.layout.presenter_auto_reload_guide, null);
		// The content view is found by its tag, so the layout must keep a RelativeLayout tagged
		// lytContent or the listener below throws.
		final RelativeLayout lytContent = (RelativeLayout) view.findViewWithTag("lytContent");
		this.setContentView(view);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		lytContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Posting defers the dismiss until after this click callback has returned.
				AutoReloadGuideDialog.this.handler.post(new Runnable() {

					@Override
					public void run() {
						AutoReloadGuideDialog.this.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Presentation methods.
	 */

	public static void show(final Context context) {
		new AutoReloadGuideDialog(context).show();
	}
}
