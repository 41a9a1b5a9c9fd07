/*
 * Resets the shared request-id generator whenever a login event arrives. It subscribes in its
 * constructor rather than in start, so its reaction does not depend on the monitor lifecycle, and
 * start and stop are empty.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.os.Handler;

import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.service.RequestIdGenerator;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;

public class SessionMonitor implements Monitor, EventHandler {

    public SessionMonitor() {
        EventBus.registerEventHandler("event_login", this);
    }

    @Override
    public void start(Handler handler) {

    }

    @Override
    public void stop(Handler handler) {

    }

    @Override
    public void handle(Event event) {
        if (event.is("event_login")) {
            onLogin();
        }
    }

    private void onLogin() {
        resetRequestIdGenerator();
    }

    /**
     * Skipped when ServicesHolder has no generator.
     */
    private void resetRequestIdGenerator() {
        RequestIdGenerator requestIdGenerator = ServicesHolder.getRequestIdGenerator();
        if (requestIdGenerator != null) {
            requestIdGenerator.reset();
        }
    }

}
