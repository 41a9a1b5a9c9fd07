/*
 * Tests the PIN page in two roles: creating a PIN the first time the wallet needs one, and
 * approving a top-up from a card added straight through WalletFacade. A top-up runs through
 * openPinPage and then enterPin. It succeeds when WalletMonitor reports a balance of 1000, which
 * is the $10 preset counted in cents. The forgot path confirms the password before a new PIN is
 * set, then goes back to the waiting top-up.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.verifypin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.activities.VerifyPinActivity;
import com.welvotra.dairyqueen.mydq.activities.WalletActivity;
import com.welvotra.dairyqueen.mydq.model.gateway.WalletAttributes;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.response.GetWalletResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.WalletFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinPagePresenterTest {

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
	public void createsAPinFromTheWalletThenItAuthorisesATopUp() {
		device.signIn("pin-create@mail.example");
		addCard();
		device.launch(WalletActivity.class);
		device.click("btnPayOrAddMoney");
		device.waitFor(VerifyPinActivity.class);
		assertTrue(device.screenText(), device.screenText().contains("txtSubTitle: Create PIN"));
		// The eight digits are the PIN followed by its confirmation. 1234 against 1243 differs at
		// the third confirmation digit, which is marked failed, and Submit stays disabled.
		device.type("edtPin", "12341243");
		assertEquals(R.drawable.ic_pin_failed, shadowOf(((ImageView) device.view("imgConfirmPin3")).getDrawable()).getCreatedFromResId());
		assertFalse(device.view("btnSubmit").isEnabled());
		device.type("edtPin", "12341234");
		device.click("btnSubmit");
		device.waitFor(WalletActivity.class);
		// btnAddMoney being found confirms that the flow went on to the add-money page after the
		// PIN was created.
		device.view("btnAddMoney");

		device.pressBack();
		openPinPage();
		// A wrong PIN shows a dialog and clears the field for another try.
		enterPin("9999");
		assertEquals("The PIN is not correct.", device.closeDialog("btnOk"));
		assertEquals("", ((EditText) device.view("edtPin")).getText().toString());
		enterPin("1234");
		// The balance is polled because the top-up finishes in the background. 1000 cents is
		// $10.00.
		device.waitFor("the new balance", () -> Integer.valueOf(1000).equals(WalletMonitor.getSvaBalance()));
		assertTrue(device.top() instanceof WalletActivity);
	}

	@Test
	public void aForgottenPinIsReplacedAfterConfirmingThePassword() {
		// The account starts with PIN 1111, which is never entered here, because the forgot path
		// replaces it.
		device.signIn("pin-forgot@mail.example", "pin", "1111");
		addCard();
		device.launch(WalletActivity.class);
		openPinPage();
		device.click("txtForgotPin");
		device.waitFor(VerifyPasswordActivity.class);
		assertTrue(device.screenText(), device.screenText().contains("txtTitle: Forgot PIN"));
		device.type("edtPassword", Device.PASSWORD);
		device.click("btnContinue");
		device.waitFor(VerifyPinActivity.class);
		assertTrue(device.screenText(), device.screenText().contains("txtTitle: Forgot PIN"));
		device.type("edtPin", "56785678");
		device.click("btnSubmit");
		// After the new PIN is submitted, the app goes back to PIN entry for the waiting top-up,
		// recognised by the Forgot PIN link.
		device.waitFor("the PIN page again", () -> device.screenText().contains("txtForgotPin"));
		enterPin("5678");
		device.waitFor("the new balance", () -> Integer.valueOf(1000).equals(WalletMonitor.getSvaBalance()));
	}

	/** From the wallet's home: Add money, then on its page Add money again ($10, the preset, from the card), which asks for the PIN. */
	private void openPinPage() {
		device.click("btnPayOrAddMoney");
		device.waitFor("the add-money page", () -> device.screenText().contains("btnAddMoney"));
		device.click("btnAddMoney");
		device.waitFor(VerifyPinActivity.class);
	}

	private void enterPin(String pin) {
		device.type("edtPin", pin);
		device.click("btnSubmit");
	}

	/**
	 * Creates a test card directly through WalletFacade for the signed-in token and waits on the
	 * callback through answer. No card screens are involved, and the response is not used.
	 */
	private void addCard() {
		device.<GetWalletResponse>answer(cb -> WalletFacade.createCreditCard(UserSettings.getToken(), "4111111111111111", null, "123",
				"12", "40", true, new WalletAttributes(), cb));
	}
}
