/*
 * Tests password reset from the login screen. The "can't access" link opens VerifyPasswordActivity
 * titled Reset password. Resetting a known email mails a new password, after which the old one is
 * refused. A malformed or unknown email gets a dialog and the user stays on the page. The account
 * is created on the test server directly.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordPagePresenterTest {

	private final Device device = new Device();

	@Test
	public void resetsAForgottenPasswordFromTheLoginScreen() {
		// Creates the account on the server with a known password.
		Device.admin("account", "email", "reset@mail.example", "password", Device.PASSWORD, "firstName", "Ann", "lastName", "Lee");
		openResetPage();
		device.type("edtEmail", "reset@mail.example");
		device.click("btnReset");
		// closeDialog returns the dialog's message and dismisses it with btnOk.
		assertEquals("We sent you an email with a new password.", device.closeDialog("btnOk"));

		device.waitFor(LoginActivity.class);
		device.type("edtEmail", "reset@mail.example");
		device.type("edtPassword", Device.PASSWORD);
		device.click("btnSignIn");
		// The old password no longer works after the reset.
		assertEquals("The email address or password is not correct.", device.closeDialog("btnOk"));
	}

	@Test
	public void refusesAMalformedOrUnknownEmail() {
		openResetPage();
		// The reset button is disabled while the email field is empty.
		assertFalse(device.view("btnReset").isEnabled());
		device.type("edtEmail", "ann@mail");
		device.click("btnReset");
		assertEquals("Please enter a valid email address.", device.closeDialog("btnOk"));
		device.type("edtEmail", "nobody@mail.example");
		device.click("btnReset");
		// The server's message is shown as it comes.
		assertEquals("Credential not found", device.closeDialog("btnOk"));
		assertTrue(device.top() instanceof VerifyPasswordActivity);
	}

	private void openResetPage() {
		device.launch(LoginActivity.class);
		device.click("txtCantAccess");
		device.waitFor(VerifyPasswordActivity.class);
		// The screen text is the failure message, so a failed check shows what was on screen.
		assertTrue(device.screenText(), device.screenText().contains("txtTitle: Reset password"));
	}
}
