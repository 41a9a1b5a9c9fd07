/*
 * Tests the rewards screen. Tabs filter rewards by spoon count, and a reward out of reach shows
 * how many spoons remain and a details page without a submit button. A reward within reach is
 * redeemed as a payment that the till rings up at zero, after which the spoons on the home card
 * fall. The refusal test checks that redeeming from the list or from the details page without a
 * check-in shows the same message.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardsActivityTest {

	private final Device device = new Device();

	@After
	public void closeApp() {
		device.finishAll();
	}

	@Test
	public void listsRewardsAndRedeemsOneAtTheStore() {
		String email = "rewards@mail.example";
		device.launch(); // the app's start syncs the store database
		device.signIn(email, "spoons", "7");
		device.waitFor("the store database", () -> DatastoreFacade.get(5) != null);
		device.moveTo(38.5816, -121.4944); // Old Town, a participating store
		device.waitFor("the check-in", () -> text("txtCheckIn").equals("Welcome!"));

		openRewards();
		// The spoon count is padded, so it is trimmed before comparing.
		assertEquals("7", text("txtSpoons").trim());
		device.click("btn10Spoons");
		assertEquals("Free medium sundae", row("txtTitle"));
		// With 7 spoons held, the first reward in the 10-spoon tab is expected to show 3 to go,
		// that is 10 minus 7.
		assertEquals("3 spoons to go", row("txtNumber") + " " + row("txtSpoonsToGo"));
		device.click("lytParent");
		assertEquals("Reward details", text("txtTitle"));
		assertEquals("A medium sundae on us.", text("txtDescription"));
		// The details of a reward out of reach hide the submit button.
		assertEquals(View.GONE, device.view("btnSubmit").getVisibility());
		device.pressBack();

		device.click("btn5Spoons");
		assertEquals("Free small cone", row("txtTitle"));
		device.click("btnRedeem");
		device.closeDialog("btnRight");
		device.waitFor("the reward's payment", () -> device.top() instanceof PaymentActivity && text("txtTitle").equals("Redeem reward"));
		device.waitFor("the payment opened at the till", () -> ServicesHolder.getStoreTransactionService().hasDelegates());
		// A reward is rung up at an amount of 0.
		Device.admin("ringUp", "email", email, "amount", "0");
		device.waitFor("the receipt", () -> device.screenText().contains("Redeemed on"));
		assertTrue(device.screenText().contains("txtCouponTitle: Free small cone"));
		device.click("btnDone");
		// Spoons fall from 7 to 2 after the 5-spoon reward. The newline after 2 keeps a longer
		// number, such as 20, from matching.
		device.waitFor("the spoons left", () -> device.top() instanceof DashboardActivity && device.screenText().contains("txtNumber: 2\n"));
	}

	@Test
	public void refusesRewardsWhenNotCheckedIn() {
		// 12 spoons is more than either tab's count, so only the missing check-in can cause the
		// refusal.
		device.signIn("rewards-refused@mail.example", "spoons", "12");
		openRewards();
		device.click("btnRedeem");
		device.closeDialog("btnRight");
		assertTrue(device.closeDialog("btnOk").contains("Check in at a store to redeem."));
		device.click("lytParent");
		device.click("btnSubmit");
		assertTrue(device.closeDialog("btnOk").contains("Check in at a store to redeem."));
	}

	private void openRewards() {
		device.clickText("Rewards");
		device.waitFor("the rewards", () -> device.top() instanceof RewardsActivity && device.view("lytRewards").findViewWithTag("txtTitle") != null);
	}

	/** A text of the first reward listed. */
	private String row(String tag) {
		// findViewWithTag returns the first match under lytRewards, which is taken as the first
		// reward.
		return ((TextView) device.view("lytRewards").findViewWithTag(tag)).getText().toString();
	}

	private String text(String tag) {
		return device.<TextView>view(tag).getText().toString();
	}
}
