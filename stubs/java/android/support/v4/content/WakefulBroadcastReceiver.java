/*
 * Stand-in for the Android support library's WakefulBroadcastReceiver (not served by any registry
 * usable from this build): starts a service under a partial wake lock that the service releases
 * when its work is done. Needs the WAKE_LOCK permission.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/** A receiver that keeps the device awake until the service it starts has handled the intent. */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "wakeful_broadcast_receiver_wake_lock_id";
    /** Released by itself after this long if the service never completes the intent. */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> WAKE_LOCKS =
            new SparseArray<PowerManager.WakeLock>();
    private static int nextId = 1;

    /** Starts the intent's service holding a wake lock; null (and no lock) when no service was started. */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (WAKE_LOCKS) {
            int id = nextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName service = context.startService(intent);
            if (service != null) {
                PowerManager powerManager =
                        (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + service.flattenToShortString());
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                WAKE_LOCKS.put(id, wakeLock);
            }
            return service;
        }
    }

    /** Releases the wake lock taken for an intent given to startWakefulService; false if none is held. */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (WAKE_LOCKS) {
            PowerManager.WakeLock wakeLock = WAKE_LOCKS.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            WAKE_LOCKS.remove(id);
            return true;
        }
    }
}
