/*
 * Singleton that owns a set of monitors and one shared Handler, and starts or stops all of them
 * together. The running flag makes start and pause idempotent. removeMonitor stops a monitor only
 * if it was present and the monitors are running, while addMonitor never starts a monitor added
 * while running. unregister pauses and then forgets every monitor.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.os.Handler;
import android.util.Log;

import java.util.HashSet;

public enum MonitorsManager {

    INSTANCE;

    private static final String TAG = "MonitorsManager";

    private final Handler handler;
    private final HashSet<Monitor> monitors;

    private boolean running = false;

    private MonitorsManager() {
        // new Handler() binds to the Looper of the thread that first touches INSTANCE.
        handler = new Handler();
        monitors = new HashSet<Monitor>();
    }

    public void addMonitor(Monitor monitor) {
        monitors.add(monitor);
    }

	public void removeMonitor(Monitor monitor) {
		if (monitors.remove(monitor) && running) {
			monitor.stop(handler);
		}
	}

    public Handler getMonitorHandler() {
        return handler;
    }

    public void register() {
    }

    public void unregister() {

        pause();

        monitors.clear();
    }

    public void start() {
        if (!running) {
            Log.d(TAG, "Starting all monitors");

            for (Monitor monitor : monitors) {
                monitor.start(handler);
            }

            running = true;
        }
    }

    public void pause() {
        if (running) {
            Log.d(TAG, "Stopping all monitors");

            for (Monitor monitor : monitors) {
                monitor.stop(handler);
            }

            running = false;
        }
    }

}
