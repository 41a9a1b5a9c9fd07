/*
 * Static helpers that turn a message string or a string resource into a DqAlertDialog. The error
 * methods only forward to the message methods, so errors and messages look the same. The
 * one-argument forms show nothing for an empty message or a resource id of zero or less. The form
 * with an onCloseAction builds a non-cancelable dialog and runs the action when it is dismissed.
 */
package com.welvotra.dairyqueen.mydq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Resources;

import com.dradelio.libdroid.tools.StringUtils;

public class Dialogs {

	/**
	 * Convenience methods.
	 */

	public static void showError(final Context context, final String error) {
		showMessage(context, error);
	}

	public static void showError(final Context context, int resId) {
		showMessage(context, resId);
	}

	public static void showMessage(final Context context, final String message) {
		// Empty or blank messages are skipped entirely, so no empty dialog appears.
		if (!StringUtils.isEmpty(message)) {
			DqAlertDialog.show(context, message);
		}
	}

	public static void showMessage(final Context context, int resId) {
		// An id of 0 or below is treated as no message.
		if (resId > 0) {
			Resources resources = context.getResources();
			showMessage(context, resources.getString(resId));
		}
	}

	public static void showMessage(final Context context, final String message, final Runnable onCloseAction) {
		// Unlike the other overloads, this one does not skip an empty message. The dialog cannot
		// be cancelled, so it is closed only through its OK button, which dismisses it and so
		// triggers the action.
		final Dialog dialog = DqAlertDialog.build(context, message, null, false);

		// Set the action to run on dialog dismiss.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (onCloseAction != null) {
					onCloseAction.run();
				}
			}
		});

		// Show dialog. 
		try {
			// Any exception from show is caught and dropped; then the dialog is never shown or
			// dismissed, so onCloseAction does not run.
			dialog.show();
		} catch (Exception e) {
		}
	}
	
}
