/*
 * Offers a logged-in user who has no favorite store a dialog that makes the store they just
 * checked into their favorite, and saves the choice through a preferences update. start registers
 * for check-in, check-out, token, preferences and app-state events only while shouldStartMonitor
 * holds; otherwise it tears everything down. A check-in posts a runnable on the given handler,
 * which shows the dialog 400 ms later on the active activity. Confirming saves the store and stops
 * the monitor. The dialog, the pending runnable and the check-in flag are shared state, and
 * dismissal and stop clear them together.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqAlertDialog;
import com.welvotra.dairyqueen.mydq.dialog.DqAlertDialogBuilder;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.gateway.User;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.tools.ToastTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.tools.StringUtils;

public class FavoriteStoreMonitor implements Monitor, EventHandler {
	private static final String TAG = FavoriteStoreMonitor.class.getSimpleName();
	
	/**
	 * The dialog now on screen. While it is non-null, shouldShowMakeThisStoreFavoriteDialog
	 * refuses a second offer.
	 */
	private Dialog favoriteStoreDialog = null;
	
	private boolean started = false;
	
	private Handler handler;
	
	/**
	 * Set by the first check-in event and cleared by check-out or stop, so repeated check-in
	 * events between check-outs lead to at most one offer.
	 */
	private boolean checkedIn = false;
	
	/**
	 * The pending show runnable. It is kept after posting so that dismissal can remove it and
	 * onAppStateChanged can repost it; it is cleared only after a successful show.
	 */
	private Runnable showFavoriteStoreDialogRunnable;

	@Override
	public void start(Handler handler) {
		// A second start while already started does nothing, so the conditions are not checked
		// again until stop has run.
		if(!started) {
			Log.d(TAG, "start");
			favoriteStoreDialog = null;
			showFavoriteStoreDialogRunnable = null;
			this.checkedIn = false;
			
			if(shouldStartMonitor()) {
				this.started = true;
				
				this.handler = handler;
				EventBus.registerEventHandler("event_token_invalidated", this);
				EventBus.registerEventHandler("event_checked_in", this);
				EventBus.registerEventHandler("event_checked_out", this);
				EventBus.registerEventHandler("event_preferences_updated", this);
				EventBus.registerEventHandler("event_app_state_changed", this);
			} else {
				// Clears any dialog or pending runnable and any event registrations when the user
				// no longer qualifies.
				dismissFavoriteStoreDialog();
				this.started = false;
				
				this.handler = null;
				EventBus.unregisterEventHandler(this);
			}
		}
	}

	@Override
	public void stop(Handler handler) {
		if(started) {
			dismissFavoriteStoreDialog();
			this.started = false;
			
			this.handler = null;
			this.checkedIn = false;
			EventBus.unregisterEventHandler(this);
		}
	}
	
	/**
	 * True only when the user is logged in, has an empty favorite store id, has a user object, and
	 * has the per-user dialog setting enabled.
	 */
	private boolean shouldStartMonitor() {
		User user = UserSettings.getUser();
		return UserSettings.isLoggedIn() && StringUtils.isEmpty(UserSettings.getFavoriteStoreId()) && user != null && AppSettings.getFavoriteStoreDialogEnabled(user.getId());
	}
	
	private boolean shouldShowMakeThisStoreFavoriteDialog() {
		// Also requires that no dialog is showing and no show is pending, so only one offer exists
		// at a time.
		if(this.favoriteStoreDialog == null && this.showFavoriteStoreDialogRunnable == null && UserSettings.isLoggedIn()) {
			User user = UserSettings.getUser();
			return (user != null && StringUtils.isEmpty(UserSettings.getFavoriteStoreId()) && AppSettings.getFavoriteStoreDialogEnabled(user.getId()));
		}
		return false;
	}
	
	private void tryToShowFavoriteStoreDialog(final String storeId) {
		this.showFavoriteStoreDialogRunnable = new Runnable() {
			@Override
			public void run() {
				final Activity activity = ActiveActivityMonitor.getActiveActivity();
				
				try {
					// With no active activity, or on BadTokenException, the runnable field is left
					// set, so a later foreground change can post it again.
					if(activity != null) {
						showMakeThisStoreFavoriteDialog(activity, storeId);
						FavoriteStoreMonitor.this.showFavoriteStoreDialogRunnable = null;
					} else {
						FavoriteStoreMonitor.this.favoriteStoreDialog = null;
					}
				} catch (WindowManager.BadTokenException e) {
					FavoriteStoreMonitor.this.favoriteStoreDialog = null;
				}
			}
		};
		
		// When the handler is null the runnable is stored but not posted.
		if(this.handler != null) {
			this.handler.postDelayed(showFavoriteStoreDialogRunnable, 400);
		}
	}
	
	private void showMakeThisStoreFavoriteDialog(final Activity activity, final String storeId) {
		Log.d(TAG, "showMakeThisStoreFavoriteDialog");
		
		final User user = UserSettings.getUser();
		
		if(!StringUtils.isEmpty(storeId) && user != null) {
			// The first offer shows the congratulations text and every later offer shows the
			// welcome-back text. The displayed flag is saved only after show() returns.
			final boolean firstTime = !AppSettings.getFavoriteStoreDialogDisplayed(user.getId());
			
			this.favoriteStoreDialog = DqAlertDialogBuilder.getInstance(activity).setMessage(firstTime ? activity.getString(R.string.dashboardActivity_congrats) : activity.getString(R.string.dashboardActivity_welcomeBack)).setCancelable(true).setTextButton(activity.getString(R.string.dashboardActivity_btnSetFavStore)).setCallback(new DqAlertDialog.Callback() {
				@Override
				public void onOkClicked() {
					// The save is asynchronous. stop then unregisters the events and clears the
					// state, so there are no further offers until start is called again.
					setFavoriteStore(activity, storeId);
					FavoriteStoreMonitor.this.favoriteStoreDialog = null;
					FavoriteStoreMonitor.this.stop(FavoriteStoreMonitor.this.handler);
				}

				@Override
				public void onCancel() {
					// Cancelling leaves checkedIn true, so a new offer needs a check-out followed
					// by another check-in.
					FavoriteStoreMonitor.this.favoriteStoreDialog = null;
				}
			}).show();
			
			if(firstTime) {
				AppSettings.setFavoriteStoreDialogDisplayed(user.getId(), true);
			}
		}
	}
	
	private void setFavoriteStore(Context context, String storeId) {
		if (UserSettings.isLoggedIn()) {
			saveFavoriteStore(context, storeId);
		}
	}
	
	/**
	 * Returns null for an empty or non-numeric id. For example, "abc" throws NumberFormatException
	 * and nothing is saved.
	 */
	private Store getStore(String id) {
		Store store = null;

		if (!StringUtils.isEmpty(id)) {
			try {
				Integer storeId = Integer.parseInt(id);
				if (storeId != null) {
					store = DatastoreFacade.get(storeId);
				}
			} catch (NumberFormatException e) {
			}
		}

		return store;
	}
	
	private void saveFavoriteStore(final Context context, final String favoriteStoreId) {
		if(favoriteStoreId != null) {
			final Store favoriteStore = getStore(favoriteStoreId);
			
			if (favoriteStore != null) {
				// Sends the store's id with the current token. The local settings change only when
				// the response is ok and carries data.
				PreferencesUpdater.create(UserSettings.getToken()).setFavoriteStoreId(favoriteStore.getId()).update(new DqOperationCallback<PreferencesResponse>(context) {
					@Override
					protected void onResponse(PreferencesResponse response) {
						if(response.isOk() && response.getData() != null) {
							UserSettings.setFavoriteStoreId(favoriteStoreId);
							UserSettings.setFavoriteStore(favoriteStore);
							sendAnalyticsEventUpdateFavoriteStore(favoriteStore);
							
							// Other handlers of this event see the new favorite store id that was
							// just stored.
							EventBus.fire("event_preferences_updated");
							showToast(context);
						} else {
							// The error dialog appears only when the server sent a message, and it
							// shows the generic network error text rather than that message.
							if(!StringUtils.isEmpty(response.getMessage())) {
								Dialogs.showError(context, context.getString(R.string.networkRequest_genericError));
							}
						}
					}
				});
			}
		}
	}
	
	private void showToast(Context context) {
		// A failure while showing the toast is swallowed, so it cannot undo a save that already
		// succeeded.
		try {
			ToastTools.showFavoriteStoreSetToast(context);
		} catch (Exception e) {}
	}
	
	private void dismissFavoriteStoreDialog() {
		// Removes the pending runnable before dismissing, so a queued show cannot reopen the
		// dialog afterwards. Errors from dismiss are ignored, and the reference is cleared either
		// way.
		if(this.showFavoriteStoreDialogRunnable != null) {
			if(this.handler != null) {
				this.handler.removeCallbacks(this.showFavoriteStoreDialogRunnable);
			}
			this.showFavoriteStoreDialogRunnable = null;
		}
		
		if(favoriteStoreDialog != null) {
			try {
				favoriteStoreDialog.dismiss();
			} catch (Exception e) {}
			
			favoriteStoreDialog = null;
		}
	}
	
	private void sendAnalyticsEventUpdateFavoriteStore(Store favoriteStore) {
		AnalyticsUtils.createEvent(AnalyticsTypes.EventType.UPDATED_FAVORITE_STORE).addProperty(AnalyticsTypes.EventPropertyValue.UPDATED_FAVORITE_STORE_USING_CURRENT_GEOLOCATION).addProperty(AnalyticsTypes.EventProperty.UPDATED_FAVORITE_STORE_COMPANY_CODE, favoriteStore.getCompanyCode()).send();
	}
	
	//The event handler...
	@Override
	public void handle(Event event) {
		if(event.is("event_checked_in")) {
			// The store id is read from UserSettings when the event arrives, not carried in the
			// event.
			onCheckedIn(UserSettings.getCheckInStoreId());
		}
		else if(event.is("event_checked_out")) {
			onCheckedOut();
		}
		else if(event.is("event_token_invalidated")) {
			onTokenInvalidated();
		}
		else if(event.is("event_preferences_updated")) {
			onPreferencesUpdated();
		}
		else if(event.is("event_app_state_changed")) {
			onAppStateChanged();
		}
	}
	
	private void onAppStateChanged() {
		// When the app returns to the foreground with an offer still pending, the runnable is
		// removed first and then reposted, so it is never queued twice.
		if(ActiveActivityMonitor.getApplicationMode() == ActiveActivityMonitor.Mode.FOREGROUND && this.showFavoriteStoreDialogRunnable != null && this.handler != null) {
			this.handler.removeCallbacks(this.showFavoriteStoreDialogRunnable);
			this.handler.postDelayed(this.showFavoriteStoreDialogRunnable, 400);
		}
	}
	
	private void onPreferencesUpdated() {
		// If a preferences change means the user no longer qualifies, for example because a
		// favorite was set, the monitor stops.
		if(this.started && !shouldStartMonitor()) {
			stop(this.handler);
		}
	}
	
	private void onCheckedIn(String storeId) {
		if(!this.checkedIn) {
			this.checkedIn = true;
			
			if(shouldShowMakeThisStoreFavoriteDialog()) {
				tryToShowFavoriteStoreDialog(storeId);
			}
		}
	}
	
	private void onCheckedOut() {
		// Check-out cancels any pending or visible offer and clears checkedIn so that the next
		// check-in can offer again.
		dismissFavoriteStoreDialog();
		this.checkedIn = false;
	}
	
	private void onTokenInvalidated() {
		// Only the dialog is cleared. The monitor stays started and registered.
		dismissFavoriteStoreDialog();
	}
}
