/*
 * Lifecycle contract for background monitors, each given the shared Handler on start and stop.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.os.Handler;

public interface Monitor {
	void start(Handler handler);
	void stop(Handler handler);
}
