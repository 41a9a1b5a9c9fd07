/*
 * Posts status-bar notifications that open GcmActivity, marking each launch intent with its own
 * boolean extra so the activity can tell a KM push, a message-center push and a
 * pending-transaction reminder apart. All three public entry points build an intent, wrap it in a
 * one-shot PendingIntent and pass it to buildAndSendNotification, which applies the shared icon,
 * text style, vibration, light and sound settings. KM and pending-transaction notifications share
 * the fixed id 1, so each replaces the one already shown, while message-center notifications take
 * increasing ids and stack. Only the KM path also records an analytics event and takes over the
 * caller's endAction.
 */
package com.welvotra.dairyqueen.mydq.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.GcmActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.tools.NotificationTools;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class GcmMessageNotification {

	private static final int KM_NOTIFICATION_ID = 1;
	/**
	 * incrementAndGet is called before use, so message-center ids start at 3 and do not clash with
	 * KM_NOTIFICATION_ID.
	 */
	private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger(2);
	/**
	 * Distinct request codes keep PendingIntents for the same activity apart, because Android
	 * ignores extras when matching them; otherwise FLAG_UPDATE_CURRENT would overwrite the extras
	 * of an earlier notification still on screen. The first code handed out is 1.
	 */
	private static final AtomicInteger REQUEST_ID = new AtomicInteger();

	public static void sendKMNotification(Context context, Bundle extras, final Runnable endAction) {
		final String title = context.getResources().getString(R.string.app_name);
		final Intent intent = new Intent(context, GcmActivity.class);
		// Set from the mere presence of the "sl" extra, whatever its value.
		final boolean advanced = extras.getString("sl") != null;
		final String message = extras.getString("text");

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("extra_km_message_notification", true);
		intent.putExtra("extra_km_advanced", advanced);
		// The whole push bundle travels to GcmActivity so it can read any field it needs.
		intent.putExtra("extra_km_extras", extras);

		PendingIntent contentIntent = PendingIntent.getActivity(context,
				REQUEST_ID.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_ONE_SHOT);

		// The notification is posted before the analytics event, and endAction is handed on rather
		// than run here.
		buildAndSendNotification(context, contentIntent, title, message, KM_NOTIFICATION_ID);
		sendAnalyticsEventMessageReceived(message, advanced, endAction);

	}

	/**
	 * endAction is run directly when no user id is stored; otherwise it is passed to the event's
	 * send call.
	 */
	private static void sendAnalyticsEventMessageReceived(String message, boolean advanced,
			final Runnable endAction) {
		String userId = AppSettings.getLastUserId();
		if (!StringUtils.isEmpty(userId)) {
			AnalyticsUtils.createEvent(AnalyticsTypes.EventType.MESSAGE_RECEIVED, userId)
					.addProperty(AnalyticsTypes.EventProperty.MESSAGE_RECEIVED_ATTACHMENT, advanced)
					.addProperty(AnalyticsTypes.EventProperty.MESSAGE_RECEIVED_MESSAGE, message)
					.addProperty(AnalyticsTypes.EventPropertyValue.MESSAGE_RECEIVED_FROM_KM)
					.send(endAction);
		} else {
			endAction.run();
		}
	}

	/**
	 * Each call uses a fresh notification id and request code, so earlier message-center
	 * notifications stay visible with their own intents.
	 */
	public static void sendNotification(Context context, String message) {
		final Intent intent = new Intent(context, GcmActivity.class);
		final String title = context.getResources().getString(
				R.string.messageCenter_pushNotificationTittle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("extra_message_notification", true);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				REQUEST_ID.incrementAndGet(), intent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_ONE_SHOT);

		buildAndSendNotification(context, contentIntent, title, message,
				NOTIFICATION_ID.incrementAndGet());
	}

	public static void sendPendingTransactionNotification(Context context) {
		final Intent intent = new Intent(context, GcmActivity.class);
		final String title = context.getResources().getString(R.string.app_name);
		final String message = context.getResources().getString(
				R.string.payment_transactionDrawerMessage);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("extra_pending_transaction_notification", true);
		intent.putExtra("notification", message);

		// The fixed request code 0 means repeated calls reuse the same PendingIntent and refresh
		// its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

		// Build and send the Notification
		buildAndSendNotification(context, contentIntent, title, message, KM_NOTIFICATION_ID);
	}

	private static void buildAndSendNotification(final Context context,
			final PendingIntent pendingIntent, final String title, final String message,
			final int notificationId) {
		NotificationManager mBuilder = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder messageBuilder = new NotificationCompat.Builder(context);

		/*
		 * Notification icon
		 */
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			messageBuilder.setSmallIcon(NotificationTools.getSmallStatusIcon())
					.setLargeIcon(
							BitmapFactory.decodeResource(context.getResources(),
									NotificationTools.getDqIcon()));

		} else if (android.os.Build.VERSION.SDK_INT >= 11) {
			messageBuilder.setSmallIcon(NotificationTools.getSmallStatusIcon()).setLargeIcon(
					BitmapFactory.decodeResource(context.getResources(),
							NotificationTools.getDqIcon()));
		} else {
			messageBuilder.setSmallIcon(NotificationTools.getDqIcon());
		}

		// BigTextStyle shows the full message when expanded. The vibration pattern waits 500 ms,
		// then alternates 500 ms on and 500 ms off; the light blinks red 3 s on and 3 s off;
		// auto-cancel removes the notification when tapped.
		messageBuilder.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message).setVibrate(new long[] { 500, 500, 500, 500, 500 })
				.setLights(Color.RED, 3000, 3000)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setAutoCancel(true).setContentIntent(pendingIntent);

		// Posting with an id already shown replaces that notification.
		mBuilder.notify(notificationId, messageBuilder.build());
	}
}
