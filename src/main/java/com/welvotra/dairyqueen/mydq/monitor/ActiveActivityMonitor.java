/*
 * Tracks whether the app has a registered activity and derives a mode of STOPPED, FOREGROUND or
 * BACKGROUND. It fires event_app_state_changed whenever that mode changes. Activities register and
 * unregister themselves, and the switch after losing the active activity is delayed so that moving
 * between two activities does not pass through BACKGROUND. start and stop set the started flag
 * that every non-STOPPED mode depends on. Other classes read the mode and the activity through the
 * static getters via the services holder.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.app.Activity;
import android.os.Handler;

import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.dradelio.libdroid.event.EventBus;

public class ActiveActivityMonitor implements Monitor {

  public enum Mode {

    STOPPED,
    FOREGROUND,
    BACKGROUND

  }

  private static final String TAG = ActiveActivityMonitor.class.getSimpleName();

  /**
   * Milliseconds to wait after the active activity unregisters before recomputing, giving the next
   * activity time to register.
   */
  private static final int CHANGE_MODE_DELAY = 400;

  private Mode mode = Mode.STOPPED;
  private boolean started;
  private Activity activeActivity;
  private Handler handler;

  @Override
  public void start(Handler handler) {
    started = true;
    // Only the first handler is stored; unregisterActivity later posts on that stored one.
    if (this.handler == null) {
      this.handler = handler;
    }

    handler.postDelayed(changeModeRunnable, CHANGE_MODE_DELAY);
  }

  @Override
  public void stop(Handler handler) {
    started = false;
    if (handler != null) {
      handler.removeCallbacks(changeModeRunnable);
    }
    // Recomputes at once, so the mode becomes STOPPED whether or not an activity is registered.
    changeMode();
  }

  public void registerActivity(Activity a) {
    Activity prevActiveActivity = activeActivity;
    activeActivity = a;
    // Only the change from no activity to some activity cancels a pending recompute and updates
    // now; replacing one activity with another changes nothing.
    if (prevActiveActivity == null) {
      if (handler != null) {
        handler.removeCallbacks(changeModeRunnable);
      }
      changeMode();
    }
  }

  public void unregisterActivity(Activity a) {
    if (activeActivity != null) {
      // An unregister from an activity other than the current one is ignored, so an old activity
      // unregistering after a new one registered leaves the new one in place.
      if (activeActivity == a) {
        activeActivity = null;
        if (handler != null) {
          handler.postDelayed(changeModeRunnable, CHANGE_MODE_DELAY);
        } else {
          changeMode();
        }
      }
    }
  }

  private void changeMode() {
    Mode newMode;
    if (started) {
      if (activeActivity == null) {
        newMode = Mode.BACKGROUND;
      } else {
        newMode = Mode.FOREGROUND;
      }
    } else {
      newMode = Mode.STOPPED;
    }

    // Fires only on a real change, so repeated recomputes with the same state stay silent.
    if (newMode != mode) {
      mode = newMode;
      EventBus.fire(
          "event_app_state_changed");
    }
  }

  public static Mode getApplicationMode() {
    ActiveActivityMonitor monitor = ServicesHolder.getActiveActivityMonitor();
    // Reports STOPPED when no monitor exists.
    return monitor != null ? monitor.mode : Mode.STOPPED;
  }

  public static Activity getActiveActivity() {
    ActiveActivityMonitor monitor = ServicesHolder.getActiveActivityMonitor();
    return monitor != null ? monitor.activeActivity : null;
  }

  private final Runnable changeModeRunnable = new Runnable() {
    @Override
    public void run() {
      changeMode();
    }
  };

}
