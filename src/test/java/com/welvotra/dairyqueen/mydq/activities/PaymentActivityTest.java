/*
 * Tests paying at the till after a check-in. The account is made with a balance in cents, the
 * cashier rings up through Device.admin, and the app shows an approve page, a receipt and the new
 * balance. The second test covers cancelling from the app and from the till, opening the payment
 * from its notification while the app is in the background, and auto-confirm, where the receipt
 * arrives without approval. checkIn launches the app, signs in, waits for the store data and moves
 * to a participating store.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

	private final Device device = new Device();

	@After
	public void closeApp() {
		device.finishAll();
	}

	@Test
	public void checksInThenPaysWhatTheCashierRangUp() {
		String email = "pay-till@mail.example";
		checkIn(email, "balance", "2000");
		device.clickText("Pay");
		// The balance of 2000 cents shows as $20.00.
		device.waitFor("the wallet", () -> device.screenText().contains("$20.00"));
		assertTrue(device.view("btnPayOrAddMoney").isEnabled());

		Device.admin("ringUp", "email", email, "amount", "750");
		device.waitFor(PaymentActivity.class);
		device.waitFor("the approve page", () -> text("txtTransactionAmount").equals("$7.50"));
		assertEquals("$20.00", text("txtBalance"));
		device.view("btnConfirm").performClick(); // a double tap: the second comes while the first runs
		// The double tap must still pay once: no dialog is showing a second later, and the balance
		// falls by $7.50, from $20.00 to $12.50.
		device.click("btnConfirm");
		device.waitFor("the receipt", () -> device.screenText().contains("txtEarnedSpoons"));
		device.advance(1000);
		assertEquals("", device.dialogText());
		assertEquals("$7.50", text("txtPaidAmount"));
		assertEquals("$12.50", text("txtNewBalance"));
		assertTrue(text("txtEarnedSpoons").contains("7 spoons"));

		device.click("btnDone");
		device.waitFor("the wallet's new balance", () -> device.top() instanceof WalletActivity && text("txtBalance").equals("$12.50"));
		// Once the payment is done, the wallet's pay button is expected to be disabled.
		assertFalse(device.view("btnPayOrAddMoney").isEnabled());
	}

	@Test
	public void cancelsOnEitherSideAndConfirmsByItself() {
		String email = "pay-cancel@mail.example";
		checkIn(email, "balance", "2000");
		device.closeDialog("btnOk"); // the first check-in's favourite-store prompt
		// With the app sent home, the next ring-up is expected to reach the user as a
		// notification.
		device.home();
		Device.admin("ringUp", "email", email, "amount", "500");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		device.waitFor("the payment's notification", () -> shadowOf(notifications).getNotification(1) != null);
		// Launches the intent saved in notification 1's content PendingIntent, as tapping the
		// notification would.
		device.launch(shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent());
		device.waitFor("the approve page", () -> device.top() instanceof PaymentActivity && device.screenText().contains("$5.00"));
		device.click("btnCancel");
		assertTrue(device.closeDialog("btnRight").contains("Cancel your order?"));
		device.waitFor("the payment to close", () -> !(device.top() instanceof PaymentActivity));
		// A cancel from the till afterwards finds no open payment, which shows the app's cancel
		// reached the till.
		assertTrue(Device.admin("cancel", "email", email).contains("no open payment"));

		Device.admin("ringUp", "email", email, "amount", "300");
		device.waitFor("the approve page", () -> device.top() instanceof PaymentActivity && device.screenText().contains("$3.00"));
		Device.admin("cancel", "email", email);
		// A cancel from the till shows an OK dialog in the app.
		assertTrue(device.closeDialog("btnOk").contains("The cashier canceled the order."));
		device.waitFor("the payment to close", () -> !(device.top() instanceof PaymentActivity));

		device.clickText("Pay");
		device.waitFor(WalletActivity.class);
		device.view("chkAutoConfirm").performClick(); // a check box takes the click without a click listener
		device.waitFor("auto-confirm saved", AppSettings::getAutoConfirmPayments);
		Device.admin("ringUp", "email", email, "amount", "400");
		device.waitFor("the receipt without approving", () -> device.top() instanceof PaymentActivity && device.screenText().contains("txtEarnedSpoons"));
		// Only the $4.00 payment went through, since the $5.00 and $3.00 orders were cancelled:
		// $20.00 minus $4.00 is $16.00.
		assertEquals("$16.00", text("txtNewBalance"));
	}

	private void checkIn(String email, String... accountFields) {
		device.launch(); // the app's start syncs the store database
		device.signIn(email, accountFields);
		device.waitFor("the store database", () -> DatastoreFacade.get(5) != null);
		device.moveTo(38.5816, -121.4944); // Old Town, a participating store
		// Seeing Welcome! on the home screen means the check-in took place.
		device.waitFor("the check-in", () -> text("txtCheckIn").equals("Welcome!"));
	}

	private String text(String tag) {
		return device.<TextView>view(tag).getText().toString();
	}
}
