/*
 * Drives the login screen end to end under Robolectric through a Device that launches activities,
 * types into and clicks views found by tag, and waits for an activity or a condition. Each test
 * first creates its account with Device.admin, then signs in by the same typing and clicking path,
 * and finally checks what UserSettings holds. The After hook finishes the activities, so the next
 * test does not start on top of this test's stack.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.activities.DashboardUnsignedActivity;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;
import com.welvotra.dairyqueen.mydq.activities.SetPasswordActivity;
import com.welvotra.dairyqueen.mydq.activities.WelcomeTourActivity;
import com.welvotra.dairyqueen.mydq.response.HasPinResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPagePresenterTest {

	private final Device device = new Device();

	/**
	 * Runs after each test, pass or fail. The sign-out test counts the open activities, so any
	 * leftover activity from another test would break that count.
	 */
	@After
	public void closeApp() {
		device.finishAll();
	}

	@Test
	public void signsInFromTheLauncherAndOutFromTheDrawer() {
		account("login@mail.example");
		device.launch();
		// The welcome tour is not marked as shown yet, so a plain launch opens the tour first.
		// Skipping it is what leads to the login page.
		device.waitFor(WelcomeTourActivity.class);
		device.click("btnSkip");
		device.waitFor(LoginActivity.class);
		signIn("login@mail.example", Device.PASSWORD);
		device.waitFor(DashboardActivity.class);
		// The token is saved before signing out so the test can later ask the server about it.
		String token = UserSettings.getToken();

		device.click("btnMenu");
		assertTrue(device.screenText(), device.screenText().contains("txtName: Ann Lee"));
		ListView drawer = device.top().findViewById(android.R.id.list);
		// Scans the drawer rows that are laid out and clicks, through the list, the row whose
		// txtMenu text is "Log out", as a tap on that row would. Rows without that tag are
		// skipped.
		for (int i = 0; i < drawer.getChildCount(); i++) {
			TextView item = drawer.getChildAt(i).findViewWithTag("txtMenu");
			if (item != null && "Log out".contentEquals(item.getText())) {
				drawer.performItemClick(drawer.getChildAt(i), i, 0);
			}
		}
		device.waitFor(LoginActivity.class);
		// Signing out must leave only the login page, with no dashboard still open below it.
		assertEquals(1, device.activities().size());
		assertNull(UserSettings.getUser());
		// The email stays stored for the next sign-in even though the user object is cleared.
		assertEquals("login@mail.example", UserSettings.getLogin());
		// hasPin with the saved token must now fail, so the session ended on the server as well as
		// on the device.
		assertFalse(device.<HasPinResponse>answer(cb -> SubscriberFacade.hasPin(token, cb)).isOk());
	}

	@Test
	public void refusesMissingMalformedAndWrongCredentialsThenLocks() {
		account("wrong@mail.example");
		device.launch(LoginActivity.class);
		EditText password = device.view("edtPassword");
		// Pressing Done with both fields empty reports the email first.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Please enter your email address.", device.closeDialog("btnOk"));
		signIn("ann@mail", "Wrong#123");
		assertEquals("The email address or password is not correct.", device.closeDialog("btnOk"));
		device.type("edtEmail", "wrong@mail.example");
		// A single space counts as no password: Sign in stays disabled and Done reports the
		// password as missing.
		device.type("edtPassword", " ");
		assertFalse(device.view("btnSignIn").isEnabled());
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Please enter your password.", device.closeDialog("btnOk"));

		// The earlier failure was for a different address, so for this address attempts one to
		// four get the generic message and the fifth locks the account.
		for (int i = 1; i < 5; i++) {
			signIn("wrong@mail.example", "Wrong#123");
			assertEquals("The email address or password is not correct.", device.closeDialog("btnOk"));
		}
		signIn("wrong@mail.example", "Wrong#123");
		assertEquals("Too many failed attempts. Your account is locked.", device.closeDialog("btnOk"));
		// Once the account is locked, even the right password is refused with a shorter message,
		// and the app stays on the login page.
		signIn("wrong@mail.example", Device.PASSWORD);
		assertEquals("Your account is locked.", device.closeDialog("btnOk"));
		assertTrue(device.top() instanceof LoginActivity);
	}

	@Test
	public void aPasswordFlaggedForResetOrOfFourCharactersIsSetAnewBeforeSigningIn() {
		account("flagged@mail.example");
		// The account's password is replaced by a temporary one, so signing in with it goes to the
		// set-password page instead of the dashboard.
		Device.admin("resetPassword", "email", "flagged@mail.example", "password", "Temp#0001");
		device.launch(LoginActivity.class);
		signIn("flagged@mail.example", "Temp#0001");
		setPassword("Cone#2024");
		device.waitFor(DashboardActivity.class);
		assertEquals("flagged@mail.example", UserSettings.getLogin());

		// A four-character password, 1234, is also sent through set-password, this time after a
		// dialog.
		Device.admin("account", "email", "old@mail.example", "password", "1234", "firstName", "Ann", "lastName", "Lee");
		device.launch(LoginActivity.class);
		signIn("old@mail.example", "1234");
		assertEquals("Please set a new password to continue.", device.closeDialog("btnOk"));
		setPassword("Cone#2025");
		device.waitFor(DashboardActivity.class);
		assertEquals("old@mail.example", UserSettings.getLogin());
	}

	@Test
	public void continuesAsAGuest() {
		device.launch(LoginActivity.class);
		device.click("txtContinueWithoutRegistering");
		device.waitFor(DashboardUnsignedActivity.class);
		assertFalse(UserSettings.isLoggedIn());
	}

	/**
	 * Waits for the set-password page, puts the same value in both fields so the confirmation
	 * matches, then submits.
	 */
	private void setPassword(String password) {
		device.waitFor(SetPasswordActivity.class);
		device.type("edtPassword", password);
		device.type("edtConfirmPassword", password);
		device.click("btnSubmit");
	}

	/**
	 * Every account gets Device.PASSWORD and the name Ann Lee, which the drawer check expects.
	 */
	private void account(String email) {
		Device.admin("account", "email", email, "password", Device.PASSWORD, "firstName", "Ann", "lastName", "Lee");
	}

	/**
	 * Types over both fields and clicks Sign in. It waits for nothing, so callers wait for the
	 * next page or read the dialog.
	 */
	private void signIn(String email, String password) {
		device.type("edtEmail", email);
		device.type("edtPassword", password);
		device.click("btnSignIn");
	}
}
