/*
 * Checks the menu screen's web view. It starts on the full menu with JavaScript on, loads other
 * menu pages inside itself and sends any other page out as a browser intent. On back it steps
 * through the web history before closing the screen.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvotra.dairyqueen.mydq.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Test
	public void menuPageKeepsMenuLinksAndSendsOthersToTheBrowser() {
		Device device = new Device();
		device.launch(MenuActivity.class);
		assertEquals("Menu", HelpActivityTest.text(device, "txtTitle"));
		WebView web = device.view("webMenu");
		WebViewClient client = shadowOf(web).getWebViewClient();
		String full = "http://www.dessertchain.example/us-en/Menu/Full-Menu/";
		assertEquals(full, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		String treats = "http://www.dessertchain.example/fr-ca/Menu/Treats/";
		// A menu page of another locale is still treated as a menu link and loaded in place.
		assertTrue(client.shouldOverrideUrlLoading(web, treats));
		assertEquals(treats, shadowOf(web).getLastLoadedUrl());
		String stores = "http://www.dessertchain.example/us-en/Stores/";
		// shouldOverrideUrlLoading returns true for both links. Only the loaded URL and the
		// outgoing intent show which way each one went.
		assertTrue(client.shouldOverrideUrlLoading(web, stores));
		device.settle();
		// The store link did not replace the page shown.
		assertEquals(treats, shadowOf(web).getLastLoadedUrl());
		Intent browser = device.outsideIntents().get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(stores, browser.getDataString());

		shadowOf(web).pushEntryToHistory(full); // what the web engine keeps
		shadowOf(web).pushEntryToHistory(treats);
		device.pressBack();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(device.top() instanceof MenuActivity);
		device.pressBack();
		// Once the web history is used up, back finishes the only activity and nothing is left on
		// top.
		assertTrue(device.top() == null);
	}
}
