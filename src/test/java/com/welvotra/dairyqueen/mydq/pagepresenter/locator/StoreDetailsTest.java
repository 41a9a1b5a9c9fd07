/*
 * Opens a store's details from the Find list and checks its name, address, distance, week hours,
 * features and check-in state. It also checks the dial and directions intents, and that setting
 * the favourite shows on home and in the coupons' favourite store tab. A second test checks in
 * from the details 1 km away and shows the check-in holds at the next fix.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreDetailsTest {

	private final Device device = new Device();

	@Test
	public void detailsShowTheStoreCallAndGuideThereAndSetTheFavouriteForHomeAndCoupons() {
		// The fix is placed before launch so the app starts with a location.
		StoreLocatorTest.placeDevice(32.78, -96.8);
		device.launch();
		device.signIn("details@mail.example");
		device.clickText("Find");
		device.advance(1000);
		device.clickText("1201 Main St Dallas, TX, 75202");
		String screen = device.screenText();
		// From the fix at 32.78,-96.8 to the store at 32.7767,-96.797 is about 367 m north–south
		// and 281 m east–west. That makes about 462 m, shown as 0.3 mi.
		assertTrue(screen, screen.contains("txtName: Main Street\n  TextView txtAddress: 1201 Main St Dallas, TX, 75202\n  TextView txtDistance: 0.3 mi"));
		ViewGroup week = device.view("lytDaysHours");
		assertEquals(7, week.getChildCount());
		// The seventh row is Sunday, so the week is listed starting Monday.
		assertEquals("Sunday 11:00 am - 10:00 pm", text(week.getChildAt(6), "txtDay") + " " + text(week.getChildAt(6), "txtDayHours"));
		assertEquals(View.VISIBLE, device.view("lytDriveThrough").getVisibility());
		assertEquals(View.GONE, device.view("lytBreakfast").getVisibility());
		assertTrue(device.view("frmCheckIn").isEnabled());

		device.click("lytCall");
		device.click("lytDirection");
		// Both clicks come first, so outsideIntents holds the dial at index 0 and the directions
		// at index 1.
		Intent call = device.outsideIntents().get(0);
		assertEquals(Intent.ACTION_DIAL + " tel:(214) 555-0101", call.getAction() + " " + call.getDataString());
		// The directions run from the device's fix to the store's coordinates.
		assertEquals("https://www.google.com/maps/dir/32.78,-96.8/32.7767,-96.797", device.outsideIntents().get(1).getDataString());

		device.click("lytFavorite");
		int red = RuntimeEnvironment.getApplication().getColor(R.color.dq_red);
		// The favourite counts as saved once txtFav turns dq_red.
		device.waitFor("the favourite saved", () -> ((TextView) device.view("txtFav")).getCurrentTextColor() == red);
		device.pressBack();
		device.pressBack();
		assertEquals(View.VISIBLE, device.view("imgOverlay").getVisibility());
		device.clickText("Coupons");
		device.click("tabFavStoreCoupons");
		screen = device.screenText();
		assertTrue(screen, screen.contains("txtFavStoreAddress: Redeemable at 1201 Main St, Dallas, TX, 75202"));
	}

	@Test
	public void aCheckInFromTheDetailsAKilometreAwayHoldsAtTheNextFix() {
		StoreLocatorTest.placeDevice(32.7857, -96.797); // 1 km north of Main Street
		device.launch();
		device.signIn("details-checkin@mail.example");
		device.clickText("Find");
		device.advance(1000);
		device.clickText("1201 Main St Dallas, TX, 75202");
		device.click("frmCheckIn");
		// The tile text is read from the top screen's decor view by tag.
		device.waitFor("the check-in", () -> "Welcome!".equals(text(device.top().getWindow().getDecorView(), "txtCheckIn")));
		device.advance(2000);
		// Still about 1.1 km from the store; this fix must keep the check-in.
		device.moveTo(32.7866, -96.797); // 100 m further
		device.advance(2000);
		// The ring-up is accepted, so the user is still checked in.
		assertFalse(Device.admin("ringUp", "email", "details-checkin@mail.example", "amount", "100").contains("not checked in"));
	}

	/**
	 * Looks up the tag anywhere under the given view, whether a row or a whole window.
	 */
	private static String text(View row, String tag) {
		return ((TextView) row.findViewWithTag(tag)).getText().toString();
	}
}
