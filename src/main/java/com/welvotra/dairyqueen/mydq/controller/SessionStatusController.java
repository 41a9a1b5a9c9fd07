/*
 * Reacts to session events from the EventBus for one activity, but only while that activity is
 * resumed. The constructor subscribes to three event names and onDestroy drops the subscription,
 * so events keep arriving until the controller is destroyed. Once a logout has been seen, later
 * token invalidations are ignored. Otherwise an invalidation clears both stored tokens and opens
 * the password check if it is not already active.
 */
package com.welvotra.dairyqueen.mydq.controller;

import android.app.Activity;

import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.controller.Controller;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;

public class SessionStatusController implements Controller, EventHandler {
    private final Activity activity;

    private boolean isActive = false;
    /**
     * Set by a logout event and never reset, so it lasts for the whole life of this controller.
     */
    private boolean loggedOut = false;

    public SessionStatusController(Activity activity) {
        this.activity = activity;

        EventBus.registerEventHandler("event_logout", this);
        EventBus.registerEventHandler("event_token_invalidated", this);
        EventBus.registerEventHandler("event_password_been_reset", this);
    }

    @Override
    public void onResume() {
        isActive = true;
    }

    @Override
    public void onPause() {
        isActive = false;
    }

    @Override
    public void onStart() {
        // ignore
    }

    @Override
    public void onStop() {
        // ignore
    }

    @Override
    public void onDestroy() {
        EventBus.unregisterEventHandler(this);
    }

    @Override
    public void handle(Event event) {
        // Events that arrive while the activity is paused are dropped entirely, not queued.
        if (isActive) {
            if (event.is("event_logout")) {
                loggedOut = true;
            } else if (event.is("event_token_invalidated")) {
                if (!loggedOut) {
                    UserSettings.setToken(null);
                    UserSettings.setMessagingToken(null);

                    // The static flag is set here, before show is called, so the check just above
                    // sees the screen as active from this point on.
                    if (!VerifyPasswordActivity.isActive()) {
                        VerifyPasswordActivity.active = true;

                        VerifyPasswordActivity.show(activity);
                    }
                }
            } else if (event.is("event_password_been_reset")) {
                UserTools.onPasswordReset(activity);
            }
        }
    }
}
