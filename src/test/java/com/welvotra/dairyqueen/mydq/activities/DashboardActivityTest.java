/*
 * Drives the home screen signed in and as a guest, tapping each tile and drawer row in turn and
 * checking which activity class ends on top. After each tap it returns to the home by back or by
 * the drawer's Home row. The signed-in test reads cards filled from the account's spoons and
 * coupons, and a message badge raised by a message sent after sign-in. The guest test checks that
 * only the store finder responds. Both end by leaving through a drawer row to a login screen that
 * is the only activity left.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // the whole drawer on screen
public class DashboardActivityTest {

	private final Device device = new Device();

	@Test
	public void signedInHomeOpensEachTileAndDrawerRow() {
		device.signIn("home@mail.example", "spoons", "3");
		// Both texts are awaited together because the two cards fill in separately after sign-in.
		// Waiting on either alone could pass while the other card is still empty.
		device.waitFor("the cards", () -> device.screenText().contains("txtNumber: 3") && device.screenText().contains("$1 off any cone"));
		assertEquals("$1 off any cone", text("frmCouponCard", "txtMessage"));
		assertEquals("Expires 12/31/2030", text("frmCouponCard", "txtNote"));
		assertEquals("spoons earned", text("frmRewardCard", "txtMessage"));
		assertTrue(device.screenText().contains("txtTitle: Store Customer App"));

		// Each pair is a frame tag and the simple class name expected on top after touching its
		// tile. The frame tag is also the assertion message, so a failure names the tile.
		String[][] tiles = {{"frmFind", "LocatorActivity"}, {"frmPay", "WalletActivity"}, {"frmCouponButton", "OffersActivity"},
				{"frmRewardButton", "RewardsActivity"}, {"frmCouponCard", "OffersActivity"}, {"frmRewardCard", "RewardsActivity"}};
		for (String[] tile : tiles) {
			tile(tile[0]);
			assertEquals(tile[0], tile[1], device.top().getClass().getSimpleName());
			// Back returns to the home before the next tile, so every tile is touched from the
			// dashboard.
			device.pressBack();
		}
		tile("frmOrder");
		// The ordering tile opens no screen; a dialog is expected instead.
		assertTrue(device.dialogText().contains("Mobile ordering is coming soon."));

		Device.admin("message", "email", "home@mail.example", "body", "A sundae for you");
		device.waitFor("the message badge", () -> device.view("frmNotification").isShown());
		assertEquals("1", device.<TextView>view("txtMessageNumber").getText().toString());

		device.click("btnMenu");
		assertTrue(device.screenText().contains("txtName: Ann Lee"));
		// The count's TextView is expected on the line right after the Inbox row in the screen
		// text, so the badge must sit inside that row.
		assertTrue(device.screenText().contains("txtMenu: Inbox\n  TextView txtMessageNumber: 1"));
		assertTrue(device.screenText().contains("txtVersion: 1.0.1"));
		device.clickText("Home");
		// Picking Home while already on the home only closes the drawer, so no menu rows remain in
		// the screen text.
		assertFalse(device.screenText().contains("txtMenu"));
		String[][] rows = {{"Inbox", "MessageCenterActivity"}, {"Menu", "MenuActivity"}, {"Help", "HelpActivity"},
				{"Settings", "SettingsActivity"}, {"Terms of Use", "TermsActivity"}, {"Privacy Policy", "TermsActivity"}};
		// Each screen is left through the drawer's Home row rather than back, so the way home is
		// tested from every screen the drawer opens.
		for (String[] row : rows) {
			device.click("btnMenu");
			device.clickText(row[0]);
			assertEquals(row[0], row[1], device.top().getClass().getSimpleName());
			assertTrue(row[0], device.screenText().contains("txtTitle: " + row[0]));
			device.click("btnMenu");
			device.clickText("Home");
			assertTrue(device.top() instanceof DashboardActivity);
		}
		device.click("btnMenu");
		device.clickText("Help");
		device.clickText("FAQs");
		assertTrue(device.screenText().contains("txtTitle: FAQs"));
		device.click("btnMenu"); // back from a page pushed over the first
		assertTrue(device.screenText().contains("txtTitle: Help"));
		device.click("btnMenu");
		// Tapping the drawer's header opens the profile.
		device.click("lytAll");
		assertTrue(device.top() instanceof ProfileActivity);
		leaveThroughTheDrawer("Log out");
	}

	@Test
	public void guestHomeOnlyFindsStores() {
		device.launch(LoginActivity.class);
		device.click("txtContinueWithoutRegistering");
		device.waitFor(DashboardUnsignedActivity.class);
		// Each frame wraps its tile as its first child, and the test expects the tile, not the
		// frame, to be disabled.
		for (String disabled : new String[] {"frmPay", "frmCouponButton", "frmRewardButton", "frmOrder", "frmCouponCard", "frmRewardCard"}) {
			assertFalse(disabled, ((ViewGroup) device.view(disabled)).getChildAt(0).isEnabled());
		}
		// The check-in frame is checked on the frame itself, not on a child.
		assertFalse(device.view("frmCheckIn").isEnabled());
		assertEquals("No coupons available", text("frmCouponCard", "txtMessage"));
		assertEquals("0", text("frmRewardCard", "txtNumber"));
		tile("frmFind");
		assertTrue(device.top() instanceof LocatorActivity);
		device.pressBack();

		device.click("btnMenu");
		// The guest's drawer shows Guest as the name, with a Sign up title on the very next line.
		assertTrue(device.screenText().contains("txtName: Guest\n  TextView txtTitle: Sign up"));
		device.clickText("Retake tour");
		device.waitFor(WelcomeTourActivity.class);
		device.pressBack();
		device.click("btnMenu");
		device.clickText("Locations");
		assertTrue(device.top() instanceof LocatorActivity);
		leaveThroughTheDrawer("Sign in");
	}

	/** From a screen opened over the home: the row leads to the login screen, and the home below closes. */
	private void leaveThroughTheDrawer(String row) {
		device.click("btnMenu");
		device.clickText(row);
		assertTrue(device.top() instanceof LoginActivity);
		assertEquals(1, device.activities().size());
	}

	/** Touches the tile or card that this frame holds. */
	private void tile(String frame) {
		// performClick returns false when the view has no click listener, so the assertion catches
		// a tile that ignores touches.
		View tile = ((ViewGroup) device.view(frame)).getChildAt(0);
		assertTrue(frame, tile.performClick());
		device.settle();
	}

	/**
	 * Looks the tag up only inside the given frame, so the same tag, such as txtMessage, can be
	 * read separately from the coupon card and the reward card.
	 */
	private String text(String frame, String tag) {
		return ((TextView) device.view(frame).findViewWithTag(tag)).getText().toString();
	}
}

