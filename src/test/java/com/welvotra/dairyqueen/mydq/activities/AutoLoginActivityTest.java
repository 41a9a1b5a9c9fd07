/*
 * Checks start-up with a remembered login. With the save-pin setting on and a stored login and
 * password that match an account made through Device.admin, a launch ends on the dashboard with
 * that account's user loaded. After leaving, a stored password the account does not have makes the
 * next launch end on the login screen.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginActivityTest {

	private final Device device = new Device();

	@Test
	public void aSavedLoginSignsInAtStartAndARefusedOneFallsBackToTheLoginScreen() {
		Device.admin("account", "email", "auto@mail.example", "password", Device.PASSWORD, "firstName", "Ann", "lastName", "Lee");
		AppSettings.setSavePin(true);
		UserSettings.setLogin("auto@mail.example");
		UserSettings.setPassword(Device.PASSWORD);
		device.launch();
		device.waitFor(DashboardActivity.class);
		assertEquals("Lee", UserSettings.getUser().getLastName());

		device.pressBack();
		// The setting is set again before the second launch so that the refused password, not this
		// setting, decides where the start ends.
		AppSettings.setSavePin(true);
		UserSettings.setPassword("Changed#123");
		device.launch();
		device.waitFor(LoginActivity.class);
	}
}
