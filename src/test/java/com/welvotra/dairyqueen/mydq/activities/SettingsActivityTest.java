/*
 * Robolectric tests that drive the app through the Device helper: sign in, open the settings
 * screen from the menu, tick or untick its checkboxes, then leave. Each test checks the saved
 * values both in AppSettings and on the settings screen after a fresh sign-in. The assertions
 * match the screen text, which lists each checkbox as "CheckBox tag [x]: label".
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Device device = new Device();

	@Test
	public void leavingSavesTheTogglesThatShowAgainAfterARestart() {
		device.signIn("settings@mail.example");
		openSettings();
		// On first opening, auto check-in and vibrate are ticked and keep-me-signed-in is not. The
		// string spans consecutive screen lines, so it also fixes the order of the three
		// checkboxes.
		String defaults = "chkAutoCheckIn [x]: Check in automatically at stores\n  CheckBox chkVibrateOnCheckIn [x]: Vibrate on check-in\n"
				+ "  CheckBox chkKeepMeSignedIn [ ]: Keep me signed in";
		assertTrue(device.screenText().contains(defaults));
		device.view("chkAutoCheckIn").performClick();
		device.view("chkKeepMeSignedIn").performClick();
		// Leaving the screen is what saves the toggles. The reads that follow show that
		// chkKeepMeSignedIn is stored as the save-pin setting.
		device.pressBack();
		assertFalse(AppSettings.getAutoCheckIn());
		assertTrue(AppSettings.getSavePin());

		device.pressBack(); // leaves the app; the launcher starts it again, and the login reads the server's preferences
		device.launch();
		device.waitFor(LoginActivity.class);
		device.type("edtPassword", Device.PASSWORD);
		device.click("btnSignIn");
		device.waitFor(DashboardActivity.class);
		openSettings();
		// Each replace flips only the box that was clicked: "[x]: Check" matches only the auto
		// check-in line, and "[ ]: Keep" only the keep-signed-in line.
		assertTrue(device.screenText().contains(defaults.replace("[x]: Check", "[ ]: Check").replace("[ ]: Keep", "[x]: Keep")));
	}

	@Test
	public void aToggleChangedJustBeforeLogOutIsSavedAndShowsAfterTheNextSignIn() {
		device.signIn("logout-settings@mail.example");
		openSettings();
		// There is no back press before logging out, so this change must be saved on the way out
		// through the menu's Log out.
		device.view("chkVibrateOnCheckIn").performClick();
		device.click("btnMenu");
		device.clickText("Log out");
		device.waitFor(LoginActivity.class);
		device.type("edtPassword", Device.PASSWORD);
		device.click("btnSignIn");
		device.waitFor(DashboardActivity.class);
		openSettings();
		assertTrue(device.screenText().contains("CheckBox chkVibrateOnCheckIn [ ]: Vibrate on check-in"));
	}

	private void openSettings() {
		device.click("btnMenu");
		device.clickText("Settings");
	}
}
