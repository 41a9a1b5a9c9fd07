/*
 * Registers the device with the Koupon SDK once per login. It first creates a consumer identity,
 * then reports the push registration id as a "pushreg" app event. Login, logout and
 * preferences-updated events update the flags whether or not the monitor is started. Setup runs
 * when the user is logged in, the preferences have been updated since login, and a push
 * registration id exists. start and a preferences update also require the monitor to be started. A
 * failed identity request clears initialized so a later trigger can retry.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.kouponmedia.kouponsdk.KMRequest;
import com.kouponmedia.kouponsdk.Koupon;
import com.welvotra.dairyqueen.mydq.serverfacade.PushNotificationFacade;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.tools.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class KouponMediaMonitor implements Monitor, EventHandler {

	private static final String TAG = KouponMediaMonitor.class.getSimpleName();
	private static final String CONSUMER_IDENTITY_FIELD = "consumer_identity";
	
	//Defines if the user is logged in
	private boolean loggedIn = false;
	
	//Defines if the preferences was already updated at least once
	private boolean preferencesUpdated = false;
	
	//Defines if this monitor is started  
	private boolean started = false;
	
	//Defines the status of the monitor
	private boolean initialized = false;
	
	/**
	 * The handlers are registered here rather than in start, and stop does not unregister them.
	 */
	public KouponMediaMonitor() {
		EventBus.registerEventHandler("event_logout", this);
		EventBus.registerEventHandler("event_login", this);
		EventBus.registerEventHandler("event_preferences_updated", this);
	}
	
	@Override
	public void start(Handler handler) {
		started = true;
		if(loggedIn && preferencesUpdated && !initialized) {
			init();
		}
	}
	
	@Override
	public void stop(Handler handler) {
		// Only clears started. The flags and any request in flight are left as they are.
		started = false;
	}
	
	private void onPreferencesUpdated() {
		// initialize it just the first time we receive the preferences updated.
		if (loggedIn) {
			preferencesUpdated  = true;
			if(started && !initialized) {
				init();
			}
		}
	}
	
	/**
	 * Checks for a context and a non-empty registration id, then delegates to
	 * onSubscribePushNotifications, which checks them again.
	 */
	private void init() {
		if(!initialized) {
			final Context context = AppContextHolder.getAppContext();
			if(context != null) {
				final String regId = PushNotificationFacade.getRegistrationId(AppContextHolder.getAppContext());
				if(!StringUtils.isEmpty(regId)) {
					onSubscribePushNotifications();
				}
			}
		}
	}
	
	/**
	 * Public trigger for when a registration id becomes available. Unlike start and
	 * onPreferencesUpdated, it does not check started.
	 */
	public void onSubscribePushNotifications() {
		if(loggedIn && preferencesUpdated && !initialized) {
			final Context context = AppContextHolder.getAppContext();
			if(context != null) {
				final String regId = PushNotificationFacade.getRegistrationId(context);
				// only one time
				if(!StringUtils.isEmpty(regId)) {
					// Set before the request is sent so that another trigger cannot start a second
					// registration. The failure paths reset it.
					initialized = true;
					initKm(regId);
				}
			}
		}
	}
	
	private void initKm(final String regId) {

		final Koupon kouponSdk = new Koupon(AppContextHolder.getAppContext());
		final JSONObject consumerData = new JSONObject();
		KMRequest km =  kouponSdk.createConsumerIdentity(consumerData, null);
		km.sendRequestAsync(new KMRequest.AsyncTaskListener() {
			
			@Override
			public void onSuccess(JSONObject result) {
				Log.i(TAG,"SUCCESS: "+result.toString());
				try {
					if(result.has(CONSUMER_IDENTITY_FIELD)) {
						String consumerId = result.getString(CONSUMER_IDENTITY_FIELD);
						Log.i(TAG,"consumerId: "+consumerId);
						// The consumer id is stored in the SDK's static field before the pushreg
						// event is reported.
						Koupon.consumerId =  consumerId;
						initKmGcmRegistrationId(kouponSdk, regId);
					} else {
						// A response without the identity field counts as a failure and allows a
						// retry.
						initialized = false;
					}
				} catch (JSONException e) {
					initialized = false;
					Log.e(TAG,"Error in ",e);
				}
			}
			
			@Override
			public void onFailure(JSONObject result) {
				initialized = false;
				Log.i(TAG,"Fail: "+result.toString());			
			}
		});
	}
	
	private void initKmGcmRegistrationId(Koupon kouponSdk, String regId) {

		JSONObject consumerData = new JSONObject();
		try {
			consumerData.put("device_id", regId);
			consumerData.put("platform", "and");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KMRequest km = kouponSdk.reportAppEvent("pushreg",
				consumerData);
		km.sendRequestAsync(new KMRequest.AsyncTaskListener() {
			
			@Override
			public void onSuccess(JSONObject result) {
				// The outcome of the pushreg event is only logged. initialized stays true, so a
				// failed pushreg is not retried during this login.
				Log.i(TAG,"regId sent successfuly to KM: "+result);			
			}
			
			@Override
			public void onFailure(JSONObject result) {
				Log.i(TAG,"failed sending regId to KM: "+result);
			}
		});
	}
	
	// The event handler...
	@Override
	public void handle(Event event) {
		if(event.is("event_login")) {
			Log.d(TAG, "logged in");
			// Login alone does not start setup; it still waits for a preferences update.
			this.loggedIn = true;
		}
		else if(event.is("event_logout")) {
			Log.d(TAG, "logged out");
			this.loggedIn = false;
			this.preferencesUpdated = false;
			// Logout clears all three flags, so the next login needs a fresh preferences update
			// before setup runs again.
			this.initialized = false;
		}
		else if (event.is("event_preferences_updated")) {
			Log.d(TAG, "preferences updated");
			onPreferencesUpdated();
		}
	}
}
