/*
 * Clicks the help list's rows by position and checks where each leads. The rating and feedback
 * rows hand intents to other apps, and the tour row opens the tour pager. The FAQ row opens a web
 * page whose client keeps help links inside and passes other links out, and the last two rows open
 * the terms screen with different titles. The second test turns on Robolectric's activity check,
 * so that no app resolves an intent, and expects a dialog for rating and no navigation for an
 * outside link.
 */
package com.welvotra.dairyqueen.mydq.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.pagepresenter.help.faq.FaqHomePagePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void rowsOpenFaqStoreRatingTourAndFeedbackMail() {
		Device device = new Device();
		device.launch(HelpActivity.class);
		assertEquals("Help", text(device, "txtTitle"));

		row(device, 1);
		// The test relies on outsideIntents keeping the order in which intents went out: the
		// rating is 0, the mail chooser 1 and the outside web link 2.
		Intent rate = device.outsideIntents().get(0);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.welvotra.dairyqueen.mydq", rate.getDataString());

		row(device, 3);
		Intent chooser = device.outsideIntents().get(1);
		// The mail is wrapped in a chooser, and the SENDTO intent is carried in the chooser's
		// EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Send email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@support.example", mail.getDataString());
		assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Here is my feedback on the app.", mail.getStringExtra(Intent.EXTRA_TEXT));

		row(device, 2);
		ViewPager pager = device.view("pager");
		// Five taps on the right half step from page 1 to page 5, and tapAndShow checks the
		// indicator and the skip label after each one.
		for (int page = 1; page <= 5; page++) {
			MainActivityTest.tapAndShow(device, pager, "viwRightPanel", page);
		}
		// On the last page, index 5, the right half has no listener, so there is no page past it.
		assertFalse(pager.getChildAt(5).findViewWithTag("viwRightPanel").hasOnClickListeners());
		device.click("btnSkip");
		// The skip button, labelled Done on the last page, returns to the help list.
		device.waitFor(HelpActivity.class);

		row(device, 0);
		assertEquals("FAQs", text(device, "txtTitle"));
		WebView faq = device.view("webFaq");
		WebViewClient client = shadowOf(faq).getWebViewClient();
		assertEquals(FaqHomePagePresenter.DQ_FAQ_ROOT_URL, shadowOf(faq).getLastLoadedUrl());
		String rewards = "http://help.example/en-us/App/FAQ/Rewards";
		// A help link is loaded in the same web view.
		client.shouldOverrideUrlLoading(faq, rewards);
		assertEquals(rewards, shadowOf(faq).getLastLoadedUrl());
		// An outside link leaves the last loaded URL at the help page and goes out as an intent
		// instead. settle lets that intent be sent before it is read.
		client.shouldOverrideUrlLoading(faq, "http://shop.example/");
		device.settle();
		assertEquals(rewards, shadowOf(faq).getLastLoadedUrl());
		assertEquals("http://shop.example/", device.outsideIntents().get(2).getDataString());

		shadowOf(faq).pushEntryToHistory(FaqHomePagePresenter.DQ_FAQ_ROOT_URL); // what the web engine keeps
		shadowOf(faq).pushEntryToHistory(rewards);
		// With two history entries the first back is taken by the web view, counted as one goBack,
		// and the title stays FAQs. The second back leaves the FAQ page for the help list.
		device.pressBack();
		assertEquals(1, shadowOf(faq).getGoBackInvocations());
		assertEquals("FAQs", text(device, "txtTitle"));
		device.pressBack();
		assertEquals("Help", text(device, "txtTitle"));

		row(device, 4);
		device.waitFor(TermsActivity.class);
		assertEquals("Privacy Policy", text(device, "txtTitle"));
		device.pressBack();
		row(device, 5);
		device.waitFor(TermsActivity.class);
		assertEquals("Terms of Use", text(device, "txtTitle"));
	}

	@Test
	public void withoutOtherAppsRatingSaysSoAndAnFaqLinkDoesNothing() {
		Device device = new Device();
		device.launch(HelpActivity.class);
		// With checkActivities on, starting an activity that nothing resolves throws instead of
		// being recorded, which is how this test has no other apps.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		row(device, 1);
		// The dialog's message is found by tag inside the latest dialog's content view.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewWithTag("txtMessage");
		assertEquals("No app store is installed.", message.getText().toString());

		row(device, 0);
		WebView faq = device.view("webFaq");
		shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, "http://shop.example/");
		// An outside link that no app can take keeps the FAQ page on screen.
		assertEquals("FAQs", text(device, "txtTitle"));
	}

	static String text(Device device, String tag) {
		return ((TextView) device.view(tag)).getText().toString();
	}

	private static void row(Device device, int position) {
		ListView list = device.top().findViewById(android.R.id.list);
		// The clicked child, its position and the same number as the row id are passed, so the
		// handler sees the row at that index.
		list.performItemClick(list.getChildAt(position), position, position);
		device.settle();
	}
}
