/*
 * Walks through registration twice. A new user starts from the login page with a simulated GPS
 * fix, the address search, a Facebook profile read from a temporary properties file, and the
 * second page with phone and terms. A guest starts from the drawer and meets the field checks that
 * keep Continue and Submit disabled. @Config puts ShadowCityGeocoder in place of Geocoder for the
 * whole class, so the address search answers at once from one known city. The test reads the final
 * state back from UserSettings and AppSettings.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.DashboardActivity;
import com.welvotra.dairyqueen.mydq.activities.DashboardUnsignedActivity;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;
import com.welvotra.dairyqueen.mydq.activities.RegistrationActivity;
import com.welvotra.dairyqueen.mydq.activities.TermsActivity;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegistrationTest.ShadowCityGeocoder.class)
public class RegistrationTest {

	private final Device device = new Device();

	/**
	 * The device's geocoder, a map service this machine lacks (Robolectric's answers only the
	 * listener form, and times out on the blocking one the app calls): it knows one city.
	 */
	@Implements(Geocoder.class)
	public static class ShadowCityGeocoder {
		/**
		 * Matches a case-insensitive prefix of the full address line. "Minn" finds the city, while
		 * "Atlantis" gets an empty list. maxResults is ignored, since there is at most one result.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			Address city = new Address(Locale.US);
			city.setAddressLine(0, "Minneapolis, MN, USA");
			city.setCountryCode("US");
			city.setLatitude(44.98);
			city.setLongitude(-93.27);
			return city.getAddressLine(0).toLowerCase(Locale.US).startsWith(name.toLowerCase(Locale.US)) ? List.of(city) : List.of();
		}
	}

	@Test
	public void newUserSignsUpFromTheLoginScreenToTheHome() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER); // 300 m from the stand-in's Chicago store
		fix.setLatitude(41.943);
		fix.setLongitude(-87.65);
		// Both timestamps are set to the current clock so the fix reads as fresh.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// With the tour marked as shown, a plain launch goes straight to the login page.
		AppSettings.setWelcomeTourDisplayed(true);
		device.launch();
		device.waitFor(LoginActivity.class);
		device.click("btnSignUp");
		device.waitFor(RegistrationActivity.class);
		device.waitFor("the store near the device", () -> device.screenText().contains("3150 N Broadway Chicago, IL, 60657"));
		assertTrue(device.screenText().contains("0.3 mi"));

		device.type("txtSearch", "Minn");
		AutoCompleteTextView search = device.view("txtSearch");
		// Suggestions arrive in the background from the geocoder, and a count of one means the
		// city matched.
		device.waitFor("a suggestion", () -> search.getAdapter().getCount() == 1);
		search.showDropDown(); // as the view does when its window has the focus
		device.settle();
		// Selecting the first row and completing it picks the city. The store search then moves
		// there, so the Chicago store must disappear.
		search.setListSelection(0);
		device.settle();
		search.performCompletion();
		device.waitFor("the store near the address", () -> device.screenText().contains("25 Riverside Ave Minneapolis"));
		assertFalse(device.screenText().contains("N Broadway"));
		// A name the geocoder does not know gives an empty result, reported in a toast whose view
		// holds txtMessage.
		device.type("txtSearch", "Atlantis");
		device.click("btnSearch");
		device.waitFor("the address's message", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Address not found.", ((TextView) ShadowToast.getLatestToast().getView().findViewWithTag("txtMessage")).getText().toString());
		// Continue moves on from the store page to the account form.
		device.click("btnContinue");

		// The Facebook button is expected to fill the form from this file, which the
		// facebook.profile property names. The file is deleted when the JVM exits.
		File profile = File.createTempFile("facebook", ".properties");
		Files.writeString(profile.toPath(), "first_name=Ann\nlast_name=Lee\nemail=register@mail.example\nbirthday=04/12/1990\nid=1001\n");
		profile.deleteOnExit();
		System.setProperty("facebook.profile", profile.getPath());
		device.click("imgRegisterWithFacebook");
		device.waitFor("the Facebook profile", () -> text("edtEmailAddress").equals("register@mail.example"));
		assertEquals("Ann Lee", text("edtFirstName") + " " + text("edtLastName"));
		device.type("edtPassword", Device.PASSWORD);
		device.type("edtConfirmPassword", Device.PASSWORD);
		device.click("btnContinue");

		device.waitFor("the second part", () -> device.screenText().contains("edtPhoneNumber"));
		device.type("edtPhoneNumber", "2175550199");
		// The field formats the digits as they are typed: 2175550199 shows as 217-555-0199, and
		// the saved phone later carries +1.
		assertEquals("217-555-0199", text("edtPhoneNumber"));
		device.view("chkAgree").performClick();
		TextView terms = device.view("txtTermsAndConditions");
		((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
		device.settle();
		assertTrue(device.top() instanceof TermsActivity);
		device.pressBack();
		device.click("btnSubmit");

		device.waitFor("stay informed", () -> device.screenText().contains("btnNotifyMe"));
		// Notify me turns on SMS, the saved PIN and auto check-in, which are all checked at the
		// end.
		device.click("btnNotifyMe");
		device.waitFor(DashboardActivity.class);
		assertEquals("register@mail.example", UserSettings.getLogin());
		assertEquals("+12175550199", UserSettings.getUser().getPhones().get(0).getPhoneNumber());
		assertTrue(AppSettings.getReceiveSMS() && AppSettings.getSavePin() && AppSettings.getAutoCheckIn());
	}

	@Test
	public void pageChecksGuardRegistrationFromTheGuestDrawer() {
		// An existing account whose address the guest tries first, so the in-use message appears.
		Device.admin("account", "email", "taken@mail.example", "password", Device.PASSWORD, "firstName", "Bo", "lastName", "Ray");
		AppSettings.setWelcomeTourDisplayed(true);
		device.launch();
		device.waitFor(LoginActivity.class);
		device.click("txtContinueWithoutRegistering");
		device.waitFor(DashboardUnsignedActivity.class);
		device.click("btnMenu");
		device.click("lytAll"); // the guest drawer's header: sign up
		device.waitFor(RegistrationActivity.class);
		// Continue without picking a store still reaches the account form.
		device.click("btnContinue");

		device.type("edtFirstName", "Cy");
		device.type("edtLastName", "Fox");
		device.type("edtEmailAddress", "cy@mail");
		device.type("edtPassword", "sundae42"); // no special character
		device.type("edtConfirmPassword", "sundae42");
		// cy@mail has no top-level domain, so the email field is marked invalid, and the password
		// rule turns red for sundae42. Either one keeps Continue disabled.
		assertTrue(device.<DqEditText>view("edtEmailAddress").getInvalid());
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.alert_red), device.<TextView>view("txtPasswordRule").getCurrentTextColor());
		assertFalse(device.view("btnContinue").isEnabled());
		device.type("edtEmailAddress", "taken@mail.example");
		device.type("edtPassword", Device.PASSWORD);
		// A confirmation that differs shows the match box unchecked and keeps Continue disabled.
		device.type("edtConfirmPassword", "Sundae#43");
		CheckBox match = device.view("correctIncorrectConfirmPassword");
		assertTrue(match.isShown() && !match.isChecked());
		assertFalse(device.view("btnContinue").isEnabled());
		device.type("edtConfirmPassword", Device.PASSWORD);
		assertTrue(match.isChecked() && device.view("btnContinue").isEnabled());
		device.click("btnContinue");
		// The in-use check comes back from the server after Continue, and the button stays
		// disabled until the email changes.
		device.waitFor("the taken e-mail's message", () -> device.view("txtErrorEmailInUse").isShown());
		assertFalse(device.view("btnContinue").isEnabled());
		device.type("edtEmailAddress", "guest-register@mail.example");
		device.click("btnContinue");

		device.waitFor("the second part", () -> device.screenText().contains("edtPhoneNumber"));
		device.view("chkAgree").performClick();
		// Six digits are too few for a phone number, so Submit stays disabled until all ten are
		// typed.
		device.type("edtPhoneNumber", "217555");
		assertFalse(device.view("btnSubmit").isEnabled());
		device.type("edtPhoneNumber", "2175550142");
		device.click("btnSubmit");
		device.waitFor("stay informed", () -> device.screenText().contains("btnNotifyMe"));
		// No thanks leaves SMS off, which the last assertion checks.
		device.click("txtNoThanks");
		device.waitFor(DashboardActivity.class);
		assertEquals("guest-register@mail.example", UserSettings.getLogin());
		assertFalse(AppSettings.getReceiveSMS());
	}

	private String text(String tag) {
		return device.<TextView>view(tag).getText().toString();
	}
}
