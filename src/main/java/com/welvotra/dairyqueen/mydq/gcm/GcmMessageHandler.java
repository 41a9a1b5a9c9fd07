/*
 * Handles incoming push intents that arrive through GcmBroadcastReceiver's wakeful handoff,
 * sorting them by whether a "message" extra is present. Message-center pushes become a
 * notification only when the app is not in the foreground and the "from" sender equals the
 * configured project id. All other pushes are classified by GoogleCloudMessaging and their extras
 * are re-sent as an implicit broadcast, and a matching text message also posts a notification. The
 * wake lock must be released exactly once per intent, either directly or through a Runnable that
 * is handed to the notification path when that path takes it over.
 */
package com.welvotra.dairyqueen.mydq.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.monitor.ActiveActivityMonitor;

/**
 * As an IntentService, intents are handled one at a time on a single worker thread, so a slow
 * notification or analytics call delays the next push.
 */
public class GcmMessageHandler extends IntentService {

	private static final String TAG = GcmMessageHandler.class.getSimpleName();

	/**
	 * Action of the implicit broadcast that re-sends a push's extras after it has been classified.
	 */
	private static final String ACTION_PUSH_RECEIVED = "com.kouponmedia.kouponsdk.intent.action.PUSH_RECEIVED";

	public GcmMessageHandler() {
		// TAG also becomes the name of the worker thread.
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Only the presence of the extra chooses the route; its value is not checked here.
		boolean messageCenterNotification = intent.hasExtra("message");
		if (messageCenterNotification) {
			handleMessageCenterNotification(intent);

			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} else {
			// If not a MessageCenter gcm, send as a KM gcm
			handleKouponMediaNotification(intent, new Runnable() {
				// Wrapping the release in a Runnable lets the notification path delay it until the
				// analytics send has been handed the callback.
				@Override
				public void run() {
					// Release the wake lock provided by the
					// WakefulBroadcastReceiver.
					GcmBroadcastReceiver.completeWakefulIntent(intent);
				}
			});
		}
	}

	private void handleMessageCenterNotification(final Intent intent) {
		/*
		 * Ignore message when application in the foreground
		 */
		final String senderId = intent.getStringExtra("from");
		// The sender must equal this resource string exactly; a null "from" extra is rejected.
		final String expectedSenderId = getString(R.string.messaging_v2_gcm_project_id);

		// In the foreground the push is dropped silently: no sender check, no log, no
		// notification.
		if (ActiveActivityMonitor.getApplicationMode() != ActiveActivityMonitor.Mode.FOREGROUND) {
			// Check if the sender ID and the project ID are equal
			if (senderId != null && senderId.equals(expectedSenderId)) {
				GcmMessageNotification.sendNotification(this, intent.getExtras().getString("message"));
			} else {
				Log.d(TAG, "Invalid senderId. Expected: " + expectedSenderId + " recevied: "
						+ senderId + ". Message is ignored");
			}
		}
	}

	/**
	 * Contract: endAction runs exactly once, either passed on to sendKMNotification
	 * (endActionProcessed set) or run at the end of this method.
	 */
	private void handleKouponMediaNotification(final Intent intent, final Runnable endAction) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);
		boolean endActionProcessed = false;

		// Null or empty extras skip classification entirely, but endAction still runs below.
		if ((extras != null) && !extras.isEmpty()) {

			// Message types that match no case fall through without any broadcast.
			switch (messageType) {
			case "deleted_messages": {
				sendBroadcast(ACTION_PUSH_RECEIVED, extras);
				break;
			}
			case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR: {
				sendBroadcast(ACTION_PUSH_RECEIVED, extras);
				break;
			}
			case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE: {
				String senderId = extras.getString("from");
				String kmSenderId = getString(R.string.km_gcm_project_id);
				Log.d(TAG, "kmSenderId=" + kmSenderId);
				// A message without a "text" extra gets no notification but is still broadcast
				// below.
				if (extras.getString("text") != null) {
					if (senderId != null && senderId.equals(kmSenderId)) {
						GcmMessageNotification.sendKMNotification(this, extras, endAction);
						endActionProcessed = true;
					} else {
						Log.d(TAG, "Invalid senderId. Expected: " + kmSenderId + " recevied: "
								+ senderId + ". Message is ignored");
					}
				}
				// The broadcast is sent for matching, mismatched and textless messages alike.
				sendBroadcast(ACTION_PUSH_RECEIVED, extras);
				Log.i("KMPushIntentService", "Received: " + extras.toString());
				break;
			}
			}
		}

		// Covers every path where ownership of the release was not handed to the notification
		// code.
		if (!endActionProcessed) {
			endAction.run();
		}
	}

	/**
	 * Only the action and a copy of the extras are set; with no component or package, any receiver
	 * registered for the action can receive it.
	 */
	private void sendBroadcast(String Action, Bundle extras) {
		Intent i = new Intent();
		i.setAction(Action);
		i.putExtras(extras);
		sendBroadcast(i);
	}
}
