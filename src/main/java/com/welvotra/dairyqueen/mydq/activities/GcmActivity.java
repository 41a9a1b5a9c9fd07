/*
 * Opens the screen a tapped notification points to, chosen by boolean extras of the launching
 * intent, and then finishes itself. The flags are tested in a fixed order, so if several are true
 * only the first matching branch runs. An intent with none of them starts nothing and just closes.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.tools.IntentUtils;
import com.dradelio.libdroid.tools.StringUtils;

/**
 * Target of the app's notifications (see GcmMessageNotification): opens the screen the
 * notification is about and finishes at once.
 */
public class GcmActivity extends Activity {

	private static final String TAG = GcmActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		IntentUtils.logIntent(TAG, intent);

		// A missing extra reads as false, so only a flag set to true selects a branch.
		if (intent.getBooleanExtra("extra_message_notification", false)) {
			MessageCenterActivity.show(this);
		} else if (intent.getBooleanExtra("extra_km_message_notification", false)) {
			onKMNotification(intent.getBooleanExtra("extra_km_advanced", false),
					intent.getBundleExtra("extra_km_extras"));
		} else if (intent.getBooleanExtra("extra_pending_transaction_notification", false)) {
			PaymentActivity.show(this);
		}
		// Reached on every path, after any screen has been started.
		finish();
	}

	/**
	 * An advanced push carries a page ("sl") that KMPushActivity shows.
	 */
	private void onKMNotification(boolean advanced, Bundle extras) {
		// Only an advanced push opens a page; the analytics event below is sent either way.
		if (advanced) {
			Intent intent = new Intent(this, KMPushActivity.class);
			intent.putExtra("sl", extras.getString("sl"));
			startActivity(intent);
		}

		String userId = AppSettings.getLastUserId();
		// No event is sent when no last user id is stored.
		if (!StringUtils.isEmpty(userId)) {
			AnalyticsUtils.createEvent(AnalyticsTypes.EventType.MESSAGE_VIEWED, userId)
					.addProperty(AnalyticsTypes.EventProperty.MESSAGE_VIEWED_ATTACHMENT, advanced)
					.addProperty(AnalyticsTypes.EventProperty.MESSAGE_VIEWED_MESSAGE, extras.getString("text"))
					.addProperty(AnalyticsTypes.EventPropertyValue.MESSAGE_VIEWED_FROM_KM)
					.send();
		}
	}
}
