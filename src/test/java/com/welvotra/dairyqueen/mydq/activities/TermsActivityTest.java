/*
 * Fills both registration pages, then clicks the clickable spans in the terms text to open
 * TermsActivity. It checks the title and loaded address for each link, and shows that SMS terms
 * links load inside the same WebView while any other address leaves the app as an intent. Both the
 * menu's back arrow and OK return from the page. link() picks a span by its position in the
 * getSpans result.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

	@Test
	public void registrationLinksOpenTheTermsWhoseLinksStayInside() {
		Device device = new Device();
		device.launch(RegistrationActivity.class);
		device.click("btnContinue");
		device.type("edtFirstName", "Ann");
		device.type("edtLastName", "Lee");
		device.type("edtEmailAddress", "terms-links@mail.example");
		device.type("edtPassword", Device.PASSWORD);
		device.type("edtConfirmPassword", Device.PASSWORD);
		device.click("btnContinue");
		// The second page only exists after the continue click is handled, so the test polls for
		// its terms text by tag.
		device.waitFor("second registration page", () -> device.top().getWindow().getDecorView().findViewWithTag("txtTermsAndConditions") != null);

		link(device, 0);
		device.waitFor(TermsActivity.class);
		assertEquals("Terms of Use", HelpActivityTest.text(device, "txtTitle"));
		WebView web = device.view("webView");
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals(TermsActivity.TERMS_OF_USE, shadowOf(web).getLastLoadedUrl());
		// Returning true means the client handled the address itself: it loads it in the same
		// WebView and retitles the page.
		assertTrue(client.shouldOverrideUrlLoading(web, TermsActivity.SMS_TERMS));
		assertEquals(TermsActivity.SMS_TERMS, shadowOf(web).getLastLoadedUrl());
		assertEquals("SMS Terms", HelpActivityTest.text(device, "txtTitle"));
		// Any other address is handed to another app. settle lets that intent be recorded, and it
		// is the first in outsideIntents.
		client.shouldOverrideUrlLoading(web, "https://www.dessertchain.example/");
		device.settle();
		assertEquals("https://www.dessertchain.example/", device.outsideIntents().get(0).getDataString());

		ImageButton back = device.view("btnMenu");
		// While a nested page is open, btnMenu shows the back arrow. Clicking it steps back to the
		// Terms of Use instead of leaving the screen.
		assertEquals(R.drawable.btn_action_bar_back, shadowOf(back.getDrawable()).getCreatedFromResId());
		device.click("btnMenu");
		assertEquals(TermsActivity.TERMS_OF_USE, shadowOf(web).getLastLoadedUrl());
		assertEquals("Terms of Use", HelpActivityTest.text(device, "txtTitle"));
		device.click("btnOk");
		assertTrue(device.top() instanceof RegistrationActivity);

		// Span 1 opens the Privacy Policy, and the hardware back key leaves this time.
		link(device, 1);
		device.waitFor(TermsActivity.class);
		assertEquals("Privacy Policy", HelpActivityTest.text(device, "txtTitle"));
		device.pressBack();
		assertTrue(device.top() instanceof RegistrationActivity);
	}

	/**
	 * Span 0 is the Terms of Use and span 1 the Privacy Policy. settle lets the started activity
	 * come up.
	 */
	private static void link(Device device, int index) {
		TextView text = device.view("txtTermsAndConditions");
		Spanned spanned = (Spanned) text.getText();
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[index].onClick(text);
		device.settle();
	}
}
