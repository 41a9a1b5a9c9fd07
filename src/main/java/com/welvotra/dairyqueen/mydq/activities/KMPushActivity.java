/*
 * Shows a KMPushDialog built from the "sl" string extra and finishes itself when that dialog is
 * dismissed; without the extra it finishes at once, so the activity exists only to host the
 * dialog.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.dialog.KMPushDialog;

public class KMPushActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showDialog();
	}

	private void showDialog() {
		Intent i = getIntent();
		if (i.hasExtra("sl")) {
			KMPushDialog kmPushDialog = new KMPushDialog(this, i.getStringExtra("sl"));
			kmPushDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			kmPushDialog.show();
		} else {
			finish();
		}
	}
}
