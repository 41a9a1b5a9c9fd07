/*
 * Runs a store update through StoreUpdateService on an hourly heartbeat. Each tick starts an
 * update, and the heartbeat is told the tick finished only when the service reports completion,
 * posted on the constructor's handler. The started flag keeps start from starting the heartbeat
 * twice; stop clears it.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.os.Handler;

import com.welvotra.dairyqueen.mydq.service.StoreUpdateService;

public class StoreMonitor implements Monitor {

    private static final String TAG = StoreMonitor.class.getSimpleName();

    /**
     * 60 * 60 * 1000 = 3600000 ms, one hour.
     */
    private static final int STORE_UPDATE_INTERVAL = 60 * 60 * 1000;

    private final Handler handler;
    private final HeartbeatSequential heartBeat;
    private boolean started = false;

    public StoreMonitor(Handler handler) {
        this.handler = handler;
        heartBeat = new HeartbeatSequential(STORE_UPDATE_INTERVAL, handler) {

            @Override
            public void onTick() {
                checkForStoreUpdates();
            }
        };
    }

    /**
     * Setting started here means a later start call will not start the heartbeat again.
     */
    public void run() {
        heartBeat.run();
        started = true;
    }

    @Override
    public void start(Handler h) {
        if (!started){
            heartBeat.start(handler);
            started = true;
        }

    }

    @Override
    public void stop(Handler handler) {
        started = false;
        heartBeat.stop();
    }

    private void checkForStoreUpdates() {

        StoreUpdateService.update(new StoreUpdateService.Callback() {
            @Override
            public void completed() {
                onTickComplete();
            }
        });
    }

    private void onTickComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                heartBeat.onTickComplete();
            }
        });
    }

}
