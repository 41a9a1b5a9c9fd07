/*
 * Tests the coupon screen against the favourite store. The first check-in offers to make that
 * store the favourite, and the favourite tab then lists its coupons. Redeeming a coupon opens a
 * payment that completes once the till rings up an amount through Device.admin. The refusal test
 * checks the messages for redeeming with no check-in and after checking in somewhere other than
 * the favourite. The helpers sign in after launch and wait for the store data, send a location
 * twice for a check-in, and read texts by tag.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {

	private final Device device = new Device();

	@After
	public void closeApp() {
		// Ends the activities this test left open, so they do not linger past it.
		device.finishAll();
	}

	@Test
	public void listsCouponsAndRedeemsOneAtTheFavouriteStore() {
		String email = "coupons@mail.example";
		signIn(email);
		checkInAt(38.5816, -121.4944, "1000 Front St"); // Old Town
		device.closeDialog("btnOk"); // makes it the favourite store
		device.waitFor("the favourite store", () -> UserSettings.getFavoriteStore() != null);

		openCoupons();
		assertEquals("Redeemable at any participating store", text("txtFavStoreAddress"));
		assertEquals("$1 off any cone", row("txtTitle"));
		assertEquals("Expires 12/31/2030", row("txtExpDate"));
		device.click("tabFavStoreCoupons");
		// The address is followed by more text, so only its start is compared.
		assertTrue(text("txtFavStoreAddress").startsWith("Redeemable at 1000 Front St"));
		assertEquals("2 for 1 shakes", row("txtTitle"));
		// Redeem first asks for confirmation, and the right-hand button confirms.
		device.click("btnRedeem");
		device.closeDialog("btnRight");

		device.waitFor("the coupon's payment", () -> device.top() instanceof PaymentActivity && device.screenText().contains("2 for 1 shakes"));
		// The ring-up is sent only after the payment has registered with the transaction service,
		// so the amount has a listener to reach.
		device.waitFor("the payment opened at the till", () -> ServicesHolder.getStoreTransactionService().hasDelegates());
		// The amount is in cents: 450 shows as $4.50.
		Device.admin("ringUp", "email", email, "amount", "450");
		device.waitFor("the approve page", () -> device.screenText().contains("$4.50"));
		assertEquals("For this order, with coupon", text("txtForThisOrder"));
		device.click("btnConfirm");
		device.waitFor("the receipt", () -> device.screenText().contains("Coupon redemption approved"));
		assertEquals("$4.50", text("txtPaidAmount"));
	}

	@Test
	public void refusesCouponsWhenNotCheckedInOrElsewhereThanTheFavouriteStore() {
		signIn("coupons-refused@mail.example");
		openCoupons();
		device.click("tabFavStoreCoupons");
		assertEquals("Set a favorite store to see its coupons.", text("txtFavStoreAddress"));
		device.click("btnRedeem");
		device.closeDialog("btnRight");
		// closeDialog returns the dialog's text, which is checked for the refusal.
		assertTrue(device.closeDialog("btnOk").contains("Check in at a store to redeem."));
		device.pressBack();

		checkInAt(32.7767, -96.797, "1201 Main St"); // Main Street, Dallas
		device.closeDialog("btnOk"); // makes it the favourite store
		device.waitFor("the favourite store", () -> UserSettings.getFavoriteStore() != null);
		device.advance(2000);
		// The second check-in is at a different store than the favourite set just above.
		checkInAt(38.5816, -121.4944, "1000 Front St"); // Old Town, Sacramento
		openCoupons();
		device.click("tabFavStoreCoupons");
		device.click("btnRedeem");
		device.closeDialog("btnRight");
		assertTrue(device.closeDialog("btnOk").contains("Check in at your favorite store to redeem this coupon."));
		// Redeeming from the coupon's details screen gives the same refusal, worded for an offer.
		device.clickText("2 for 1 shakes"); // its details
		device.click("btnSubmit");
		assertTrue(device.closeDialog("btnOk").contains("Check in at your favorite store to redeem this offer."));
	}

	/** Signs in after the app's start, which syncs the store database. */
	private void signIn(String email) {
		device.launch();
		device.signIn(email, "balance", "1000");
		// The test waits until DatastoreFacade.get(5) returns non-null before going on.
		device.waitFor("the store database", () -> DatastoreFacade.get(5) != null);
	}

	private void checkInAt(double latitude, double longitude, String address) {
		// The same location is sent twice, 2000 ms apart, and the check-in is awaited only after
		// both.
		device.moveTo(latitude, longitude);
		device.advance(2000);
		device.moveTo(latitude, longitude);
		device.waitFor("the check-in", () -> text("txtCheckIn").equals("Welcome!") && text("txtStoreAddress").contains(address));
	}

	private void openCoupons() {
		device.clickText("Coupons");
		// btnRedeem appearing in the screen text means the coupon rows are listed.
		device.waitFor("the coupons", () -> device.top() instanceof OffersActivity && device.screenText().contains("btnRedeem"));
	}

	/** A text of the first coupon listed. */
	private String row(String tag) {
		// findViewWithTag returns the first match in the list's views, which is taken as the first
		// row.
		return ((TextView) device.top().findViewById(android.R.id.list).findViewWithTag(tag)).getText().toString();
	}

	private String text(String tag) {
		return device.<TextView>view(tag).getText().toString();
	}
}
