package com.welvotra.dairyqueen.mydq.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM intents and hands each to GcmMessageHandler under a wake lock, which the
 * handler releases with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName handler = new ComponentName(context.getPackageName(),
				GcmMessageHandler.class.getName());
		startWakefulService(context, intent.setComponent(handler));
	}
}
