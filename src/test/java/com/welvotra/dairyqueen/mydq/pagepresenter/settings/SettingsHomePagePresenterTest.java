/*
 * Covers the two change flows on the settings page. Each test signs in with PIN 1111, taps a
 * change button, confirms the current password on the verify page, and comes back to the settings
 * page showing the change form. The password test then signs in again with the new password. The
 * PIN test checks the mismatch indicator and the success dialog.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;
import com.welvotra.dairyqueen.mydq.activities.SettingsActivity;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsHomePagePresenterTest {

	private final Device device = new Device();

	/**
	 * Finishes the activities after each test, so the next test does not start with this test's
	 * stack.
	 */
	@After
	public void closeApp() {
		device.finishAll();
	}

	@Test
	public void changesThePasswordAfterConfirmingTheCurrentOne() {
		confirmPassword("settings-pw@mail.example", "imgChangePassword");
		assertTrue(device.screenText(), device.screenText().contains("txtTitle: Change password"));
		// Cone2024 has no special character, so Submit stays disabled even though the two entries
		// match.
		device.type("edtPassword", "Cone2024");
		device.type("edtConfirmPassword", "Cone2024");
		assertFalse(device.view("btnSubmit").isEnabled());
		device.type("edtPassword", "Cone#2024");
		// A different confirmation shows the x icon beside it.
		device.type("edtConfirmPassword", "Cone#2025");
		assertFalse(device.view("btnSubmit").isEnabled());
		assertDrawable(R.drawable.ic_x, "imgConfirmPasswordStatus");
		device.type("edtConfirmPassword", "Cone#2024");
		device.click("btnSubmit");
		assertEquals("Your password was changed.", device.closeDialog("btnOk"));
		// Looks up imgChangePassword again to check that the settings menu is back on screen after
		// the dialog.
		device.view("imgChangePassword");

		// Signing in afresh shows that the server now accepts the new password.
		device.launch(LoginActivity.class);
		device.type("edtEmail", "settings-pw@mail.example");
		device.type("edtPassword", "Cone#2024");
		device.click("btnSignIn");
		device.waitFor(DashboardActivity.class);
	}

	@Test
	public void changesThePinAfterConfirmingThePassword() {
		confirmPassword("settings-pin@mail.example", "imgChangePin");
		assertTrue(device.screenText(), device.screenText().contains("txtTitle: Change PIN"));
		// The PIN field takes the new PIN and then its confirmation as eight digits. 2222 against
		// 2223 differs at the fourth confirmation digit, which is marked failed.
		device.type("edtPin", "22222223");
		assertDrawable(R.drawable.ic_pin_failed, "imgConfirmPin4");
		assertFalse(device.view("btnSubmit").isEnabled());
		device.type("edtPin", "22222222");
		device.click("btnSubmit");
		// This success dialog closes with btnLeft, not btnOk.
		assertEquals("Your PIN was changed.", device.closeDialog("btnLeft"));
		device.view("imgChangePin");
	}

	/** Signs in, opens Settings, taps a change button and confirms the password; returns on the change page. */
	private void confirmPassword(String email, String button) {
		// The account is created with PIN 1111, so the pages treat it as already having a PIN.
		device.signIn(email, "pin", "1111");
		device.launch(SettingsActivity.class);
		device.click(button);
		device.waitFor(VerifyPasswordActivity.class);
		device.type("edtPassword", Device.PASSWORD);
		device.click("btnContinue");
		device.waitFor(SettingsActivity.class);
	}

	private void assertDrawable(int drawable, String tag) {
		assertEquals(drawable, shadowOf(((ImageView) device.view(tag)).getDrawable()).getCreatedFromResId());
	}
}
