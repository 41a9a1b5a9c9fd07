/*
 * Ties one activity to the shared ActiveActivityMonitor. The activity is registered with the
 * monitor on resume and unregistered on pause; the other lifecycle callbacks do nothing.
 */
package com.welvotra.dairyqueen.mydq.controller;

import android.app.Activity;

import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.monitor.ActiveActivityMonitor;
import com.dradelio.libdroid.controller.Controller;

public class ActiveActivityController implements Controller {
    private final Activity activity;

    public ActiveActivityController(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResume() {
        ActiveActivityMonitor activeActivityMonitor = ServicesHolder.getActiveActivityMonitor();
        // ServicesHolder may have no monitor. In that case the registration is skipped silently,
        // and the matching pause does the same.
        if (activeActivityMonitor != null) {
            activeActivityMonitor.registerActivity(activity);
        }
    }

    @Override
    public void onPause() {
        ActiveActivityMonitor activeActivityMonitor = ServicesHolder.getActiveActivityMonitor();
        if (activeActivityMonitor != null) {
            activeActivityMonitor.unregisterActivity(activity);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }
}
