package com.welvotra.dairyqueen.mydq.pagepresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.activities.WalletActivity;
import com.welvotra.dairyqueen.mydq.response.HasPinResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifyPasswordPagePresenterTest {

	private final Device device = new Device();

	@After
	public void closeApp() {
		device.finishAll();
	}

	@Test
	public void renewsTheSessionWithThePasswordAfterTheServerRefusesTheToken() {
		String oldToken = expireSessionAndOpenTheWallet("renew@mail.example");
		assertTrue(device.screenText(), device.screenText().contains("txtTitle: Confirm password"));
		device.pressBack();
		assertTrue(device.top() instanceof VerifyPasswordActivity);

		device.type("edtPassword", Device.PASSWORD);
		device.click("btnContinue");
		device.waitFor(WalletActivity.class);
		assertNotEquals(oldToken, UserSettings.getToken());
		assertTrue(device.<HasPinResponse>answer(cb -> SubscriberFacade.hasPin(UserSettings.getToken(), cb)).isOk());
	}

	@Test
	public void aWrongPasswordIsRefusedAndALockedAccountIsSignedOut() {
		expireSessionAndOpenTheWallet("locked@mail.example");
		device.type("edtPassword", "Wrong#123");
		device.click("btnContinue");
		assertEquals("The password is not correct.", device.closeDialog("btnOk"));
		assertEquals("", ((EditText) device.view("edtPassword")).getText().toString());

		for (int i = 1; i < 5; i++) {
			device.type("edtPassword", "Wrong#123");
			device.click("btnContinue");
			device.closeDialog("btnOk");
		}
		device.type("edtPassword", Device.PASSWORD);
		device.click("btnContinue");
		assertEquals("The password is not correct. Your account is locked.", device.closeDialog("btnOk"));
		device.waitFor(LoginActivity.class);
		assertNull(UserSettings.getUser());
	}

	/** Signs in, lets the server end the session, and opens a screen whose request the server then refuses (401). */
	private String expireSessionAndOpenTheWallet(String email) {
		device.signIn(email);
		// The home's wallet request must be answered first: the wallet screen's refresh would join it.
		device.waitFor("the wallets", () -> ServicesHolder.getWalletMonitor().getWallets() != null);
		String token = UserSettings.getToken();
		// Ended at once, with no time for the app's other requests to meet the ended session first.
		Device.post("/gateway/user/logout", "token", token);
		device.launch(WalletActivity.class);
		device.waitFor(VerifyPasswordActivity.class);
		// The wallet screen tells of its refused request too, whenever its answer lands.
		assertEquals("Something went wrong. Please try again.", device.closeDialog("btnOk"));
		return token;
	}
}
