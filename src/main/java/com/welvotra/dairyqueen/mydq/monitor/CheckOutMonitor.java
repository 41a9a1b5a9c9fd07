/*
 * Polls the server for the last-updated time of the user's current check-in and reacts when it
 * changes. A new time triggers a pending-transaction poll through StoreTransactionService, and a
 * time of -1 after some other value triggers a manual check-out through LocationMonitor.
 * changePollingMode picks the rate from whether the monitor is started, whether a check-in with an
 * id and a token exist, whether the transaction service has delegates, and whether the app is in
 * the foreground. A sequential heartbeat drives the ticks, and each tick ends by calling the
 * heartbeat's onTickComplete on this monitor's handler, whether or not a request was made.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.os.Handler;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.model.gateway.CheckIn;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.CheckInLastUpdatedResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;

public class CheckOutMonitor implements Monitor, EventHandler, StoreTransactionService.PollingModeDelegate {

    private static final String TAG = CheckOutMonitor.class.getSimpleName();

    private static final int NORMAL_POLLING_INTERVAL = 16000;
    private static final int EAGER_POLLING_INTERVAL = 2500;
    /**
     * Intervals are in milliseconds; Sleep's 0 is never set as a tick time, because setPollingMode
     * stops the heartbeat for Sleep instead.
     */
    private static final int SLEEP_POLLING_INTERVAL = 0;

    private final Handler handler;
    private final StoreTransactionService storeTransactionService;
    private boolean started = false;

    private final HeartbeatSequential heartBeat;
    /**
     * Starting as Sleep makes the first move to Normal or Eager count as a wake-up that starts the
     * heartbeat.
     */
    private PollingMode pollingMode = PollingMode.Sleep;
    /**
     * -1 means no time has been seen yet; it equals the server's -1, so a -1 reply before any
     * other value does not check out.
     */
    private long lastUpdated = -1;

    public CheckOutMonitor() {
        // Clears any pending store transaction left in user settings when the monitor is created.
        UserSettings.setPendingStoreTransaction(null);
        // new Handler() binds to the constructing thread's looper, so this must be created on a
        // thread that has one. This handler, not the one passed to start and stop, runs the
        // heartbeat.
        handler = new Handler();
        heartBeat = new HeartbeatSequential() {
			@Override
			public void onTick() {
				checkForCheckInStatusUpdates();
			}
        };

        storeTransactionService = ServicesHolder.getStoreTransactionService();

        if (storeTransactionService != null) {
            // Registering as delegate lets the service request a recompute through
            // onPollingModeUpdateRequested.
            storeTransactionService.setPollingModeDelegate(this);
        }

        // started is still false here, so this resolves to Sleep, which equals the initial mode
        // and changes nothing.
        changePollingMode();
    }

    private void changePollingMode() {
        PollingMode newPollingMode;
        CheckIn checkIn = UserSettings.getCheckIn();
        // Any missing piece puts polling to sleep: not started, no check-in, no check-in id, or no
        // token.
        if (!started || checkIn == null || checkIn.getId() == null || UserSettings.getToken() == null) {
            newPollingMode = PollingMode.Sleep;
        } else {
            // Active delegates force Eager whatever the app mode; otherwise the foreground gives
            // Eager (2.5 s) and any other mode gives Normal (16 s).
            if (storeTransactionService != null && storeTransactionService.hasDelegates()) {
                newPollingMode = PollingMode.Eager;
            } else {
                ActiveActivityMonitor.Mode appMode = ActiveActivityMonitor.getApplicationMode();
                if (appMode == ActiveActivityMonitor.Mode.FOREGROUND) {
                    newPollingMode = PollingMode.Eager;
                } else {
                    newPollingMode = PollingMode.Normal;
                }
            }
        }
        setPollingMode(newPollingMode);
    }

    private void setPollingMode(PollingMode pollingMode) {
        if (pollingMode != null && this.pollingMode != pollingMode) {
            // Leaving Sleep starts the heartbeat; moving between Normal and Eager only changes its
            // interval.
            boolean justWakeUp = (this.pollingMode == PollingMode.Sleep || this.pollingMode == null);
            Log.d(TAG, "setPollingMode: " + pollingMode);
            this.pollingMode = pollingMode;
            if (pollingMode == PollingMode.Sleep) {
                heartBeat.stop();
            } else {
                heartBeat.setTickingTime(this.pollingMode.getPollingInterval());
                if (justWakeUp) {
                    heartBeat.start(handler);
                }
            }
        }
    }

    @Override
    public void start(Handler handler) {
        if (!started) {
            heartBeat.start(this.handler);
            started = true;
        }
        // Recomputes after started is set, so a stored check-in and token can move polling out of
        // Sleep.
        changePollingMode();
        EventBus.registerEventHandler("event_checked_in", this);
        EventBus.registerEventHandler("event_checked_out", this);
        EventBus.registerEventHandler("event_ready_to_check_in", this);
        EventBus.registerEventHandler("event_app_state_changed", this);
    }

    @Override
    public void stop(Handler handler) {
        // started is cleared before recomputing, so changePollingMode resolves to Sleep.
        started = false;
        heartBeat.stop();
        changePollingMode();
        EventBus.unregisterEventHandler(this);
    }

    private void checkForCheckInStatusUpdates() {
        CheckIn checkIn = UserSettings.getCheckIn();
        if (checkIn != null) {
            // The server returns the check-in's last update time, which is compared below with the
            // value kept from the previous reply.
            StoreFacade.getCheckInLastUpdated(UserSettings.getToken(), UserSettings.getCheckIn().getId().toString(), new DqOperationCallback<CheckInLastUpdatedResponse>() {
                @Override
                protected void onResponse(CheckInLastUpdatedResponse response) {
                	if (response != null && response.isOk()) {
                		Long updated = response.getData().getTime();
                		if(updated != null) {
                            // A reply of -1 after any other value triggers a manual check-out and
                            // leaves lastUpdated unchanged; e.g. 1000 then -1 checks out, while -1
                            // before any other value does nothing.
                            if(updated == -1 && lastUpdated != -1)
                            {
                                LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();
                                if(locationMonitor != null)
                                {
                                    locationMonitor.manualCheckOut();
                                }
                            }
                            else if (updated != lastUpdated) {
                    			storeTransactionService.pollPendingTransaction();
                                // Store local value in order to compare it with incoming data
                                lastUpdated = updated;
                    		}
                        }
                	}

                    // Completion is reported after every response, ok or not, so a failed request
                    // still hands control back to the heartbeat.
                    onTickComplete();
                }
            });
        } else {
            onTickComplete();
        }
    }

    private void onTickComplete() {
        // Posting to this monitor's handler means the heartbeat is always notified on that
        // handler's thread, whatever thread the callback ran on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                heartBeat.onTickComplete();
            }
        });
    }

    @Override
    public void onPollingModeUpdateRequested() {
        changePollingMode();
    }

    @Override
    public void handle(Event event) {
        if (event.is("event_checked_in") || event.is("event_checked_out")
                || event.is("event_ready_to_check_in") || event.is("event_app_state_changed")) {
            changePollingMode();
        }

        // On a return to the foreground with polling active, the transaction service is told the
        // app is active, after the mode has been recomputed above.
        if (event.is("event_app_state_changed") && ActiveActivityMonitor.getApplicationMode() == ActiveActivityMonitor.Mode.FOREGROUND && pollingMode != PollingMode.Sleep) {
            storeTransactionService.onApplicationActivated();
        }
    }

    /**
     * Each mode carries its tick interval in milliseconds.
     */
    public enum PollingMode {
        Sleep(SLEEP_POLLING_INTERVAL),
        Normal(NORMAL_POLLING_INTERVAL),
        Eager(EAGER_POLLING_INTERVAL);

        private final int pollingInterval;

        PollingMode(int pollingInterval) {
            this.pollingInterval = pollingInterval;
        }

        public int getPollingInterval() {
            return pollingInterval;
        }
    }

}
