/*
 * Asks the user a yes/no question in a modal alert and reports the answer through a Callback. The
 * setters only store values; show() builds a new AlertDialog from the current fields each time it
 * runs, so later changes affect only later calls. The static show() chains the constructor,
 * setters and show() and keeps the default button labels.
 */
package com.dradelio.libdroid.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dradelio.libdroid.R;

public final class ConfirmationDialog {

    public interface Callback {

	/**
	 * Called after the positive button is pressed, while onNo is called after the negative one.
	 */
	public void onYes();
	public void onNo();
    }

    private final Context context;
    private String title = "";
    private CharSequence text = "";
    private Callback callback;
    /**
     * Zero, the field default, means no label was chosen, and show() then falls back to the
     * library's Yes/No strings.
     */
    private int positiveButtonTextId;
    private int negativeButtonTextId;

    public ConfirmationDialog(final Context context) {
	this.context = context;
    }

    public Callback getCallback() {
	return callback;
    }

    public void setCallback(final Callback callback) {
	this.callback = callback;
    }

    public CharSequence getText() {
	return text;
    }

    public void setText(final CharSequence text) {
	this.text = text;
    }

    public String getTitle() {
	return title;
    }

    public void setTitle(final String title) {
	this.title = title;
    }

    public void setPositiveButtonText(final int resId) {
	this.positiveButtonTextId = resId;
    }

    public void setNegativeButtonText(final int resId) {
	this.negativeButtonTextId = resId;
    }

    public void show() {
	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	// Example: if no setter was called, positiveButtonTextId is 0 and the label becomes
	// R.string.btnYes. After setPositiveButtonText(id), any nonzero id is used as given.
	final int posButtonTextId = positiveButtonTextId == 0 ? R.string.btnYes : positiveButtonTextId;
	final int negButtonTextId = negativeButtonTextId == 0 ? R.string.btnNo : negativeButtonTextId;

	builder.setMessage(text);
	builder.setTitle(title);
	// Non-cancelable, so the back key and outside touches don't close the dialog and the user must
	// answer with a button.
	builder.setCancelable(false);
	builder.setPositiveButton(posButtonTextId, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {

		// The callback is optional. Without one, the button still closes the dialog but no answer
		// is reported.
		if (callback != null) {
		    callback.onYes();
		}
	    }
	});
	builder.setNegativeButton(negButtonTextId, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {

		if (callback != null) {
		    callback.onNo();
		}
	    }
	});

	builder.show();
    }

    /**
     * Helper method that creates the dialog and shows it instantly.
     * 
     * @param context the context
     * @param title the title
     * @param text the message text
     * @param callback the callback
     */
    public static void show(final Context context, final String title, final CharSequence text,
	    final Callback callback) {

	final ConfirmationDialog dlg = new ConfirmationDialog(context);
	dlg.setTitle(title);
	dlg.setText(text);
	dlg.setCallback(callback);
	dlg.show();
    }
}
