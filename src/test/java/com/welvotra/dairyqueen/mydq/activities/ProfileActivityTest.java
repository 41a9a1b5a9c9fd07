/*
 * Tests editing the profile from the drawer. Names, phone and SMS choice are saved along with a
 * favourite store picked on the locator, which lists stores near a location given to the location
 * manager. After saving, the home shows a toast and the new name, and reopening shows the phone
 * with dashes. The second test checks that an empty name or an invalid phone brings a dialog and
 * leaves the profile, the user and the screen unchanged.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	private final Device device = new Device();

	@Test
	public void savesNamesPhoneSmsAndTheFavouriteStorePickedOnTheLocator() {
		device.launch(); // the app's start syncs the stores that the locator lists
		device.signIn("profile@mail.example");
		openProfile();
		device.type("edtFirst", "Bea");
		device.type("edtLast", "Ray");
		device.type("edtPhone", "2145550123");
		device.view("chkReceiveSMS").performClick();
		// The fix is stamped with the current wall time and elapsed time and delivered through
		// Robolectric's location manager, so the locator can list stores near it.
		Location dallas = new Location(LocationManager.GPS_PROVIDER);
		dallas.setLatitude(32.7767);
		dallas.setLongitude(-96.797);
		dallas.setTime(System.currentTimeMillis());
		dallas.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(dallas);
		device.click("txtFavStoreAddress");
		device.waitFor("the stores", () -> device.screenText().contains("1201 Main St"));
		// Picking a store by its full address line returns to the profile.
		device.clickText("1201 Main St Dallas, TX, 75202");
		device.waitFor(ProfileActivity.class);
		device.click("btnSave");
		device.waitFor(DashboardActivity.class);
		assertEquals("Your profile was saved.", ShadowToast.getTextOfLatestToast());
		device.click("btnMenu");
		assertTrue(device.screenText().contains("txtName: Bea Ray"));

		device.click("lytAll");
		// The ten digits typed come back formatted as 3-3-4 with dashes.
		assertEquals("214-555-0123", device.<TextView>view("edtPhone").getText().toString());
		assertTrue(device.<CheckBox>view("chkReceiveSMS").isChecked());
		assertTrue(device.<TextView>view("txtFavStoreAddress").getText().toString().startsWith("1201 Main St"));
	}

	@Test
	public void refusesEmptyNamesAndAnInvalidPhone() {
		// No launch is done first, since this test never opens the locator.
		device.signIn("profile-refused@mail.example");
		openProfile();
		device.type("edtFirst", "");
		device.click("btnSave");
		assertTrue(device.dialogText().contains("Please enter your first and last name."));
		device.type("edtFirst", "Bea");
		device.type("edtPhone", "1234567890");
		device.click("btnSave");
		assertTrue(device.dialogText().contains("Please enter a valid phone number."));
		// A second later the profile is still on top, the name is unchanged and no toast was
		// shown, so neither refused save went through.
		device.advance(1000);
		assertTrue(device.top() instanceof ProfileActivity);
		assertEquals("Ann Lee", UserSettings.getUser().getFullNameString());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	private void openProfile() {
		device.click("btnMenu");
		device.click("lytAll");
	}
}
