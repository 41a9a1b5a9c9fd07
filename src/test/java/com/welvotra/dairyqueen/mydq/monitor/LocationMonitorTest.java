package com.welvotra.dairyqueen.mydq.monitor;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.activities.SettingsActivity;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationMonitorTest {

	private final Device device = new Device();

	@Test
	public void checksInFromTheHomeTileWhenAutoCheckInIsOffAndOutWhenMovingAway() {
		String email = "checkin-tile@mail.example";
		device.launch(); // the app's start syncs the store database
		device.signIn(email);
		device.launch(SettingsActivity.class);
		device.view("chkAutoCheckIn").performClick();
		device.pressBack();
		device.waitFor("the store database", () -> DatastoreFacade.get(5) != null);

		device.moveTo(38.5816, -121.4944); // Old Town, a participating store
		device.advance(1000);
		assertTrue(checkInTile().equals("Check in") && device.view("frmCheckIn").isEnabled());
		device.click("frmCheckIn");
		device.waitFor("the check-in", () -> checkInTile().equals("Welcome!"));

		device.advance(2000);
		device.moveTo(38.6216, -121.4944); // 4.4 km north
		device.waitFor("the check-out", () -> checkInTile().equals("Check in"));
		assertTrue(Device.admin("ringUp", "email", email, "amount", "100").contains("not checked in"));
	}

	private String checkInTile() {
		return device.<TextView>view("txtCheckIn").getText().toString();
	}
}
