/*
 * Drives check-in by location. Auto check-in is turned off, the test waits for the store database,
 * and the simulated device moves next to a participating store. There the home tile is tapped to
 * check in, the check-in is renewed at a fix six minutes later, and moving 4.4 km away checks the
 * user out. requestsDone() tells when the app's requests have finished on the AsyncTask pool.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.activities.SettingsActivity;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.welvotra.dairyqueen.mydq.monitor") // the monitor's clock is the device's
public class LocationMonitorTest {

	private final Device device = new Device();

	@Test
	public void checksInFromTheHomeTileWhenAutoCheckInIsOffAndOutWhenMovingAway() {
		String email = "checkin-tile@mail.example";
		device.launch(); // the app's start syncs the store database
		device.signIn(email);
		device.launch(SettingsActivity.class);
		// Clicked once from its default ticked state, so auto check-in is off and the home tile
		// must be tapped.
		device.view("chkAutoCheckIn").performClick();
		device.pressBack();
		// The database counts as synced once store 5 is in it.
		device.waitFor("the store database", () -> DatastoreFacade.get(5) != null);

		device.moveTo(38.5816, -121.4944); // Old Town, a participating store
		device.advance(1000);
		// The tile must offer "Check in" and be enabled near the store.
		assertTrue(checkInTile().equals("Check in") && device.view("frmCheckIn").isEnabled());
		device.click("frmCheckIn");
		device.waitFor("the check-in", () -> checkInTile().equals("Welcome!"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6)); // the check-in is renewed at the next fix
		device.moveTo(38.5820, -121.4944); // 45 m north
		// Right after the small move the tile still shows the check-in.
		assertEquals("Welcome!", checkInTile());
		device.waitFor("the renewed check-in", this::requestsDone);

		device.advance(2000);
		device.moveTo(38.6216, -121.4944); // 4.4 km north
		device.waitFor("the check-out", () -> checkInTile().equals("Check in") && requestsDone());
		// The server answers a ring-up of 100 with "not checked in" because the check-in has
		// ended.
		assertTrue(Device.admin("ringUp", "email", email, "amount", "100").contains("not checked in"));
	}

	/** The app's requests run one at a time on the pool: none is running. */
	private boolean requestsDone() {
		// getActiveCount counts only tasks that are running; queued tasks are not counted.
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
	}

	private String checkInTile() {
		return device.<TextView>view("txtCheckIn").getText().toString();
	}
}
