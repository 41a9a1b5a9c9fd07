/*
 * Checks the inbox. Messages are created through Device.admin, the clock is advanced so the app
 * takes them in, and the test then reads the drawer badge, the two inbox tabs, the posted
 * notifications and the recorded analytics events. send spaces messages a second apart so each one
 * has a later timestamp. messageIds filters the events that AnalyticsUtilsTest recorded, and
 * imageResource and notified read Robolectric shadows. All messages go to one address, so one
 * inbox collects every message.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtilsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

	private static final String EMAIL = "inbox@mail.example";

	private final Device device = new Device();

	@Test
	public void sentMessagesReachTheInboxNewestFirstAreReadAndDeletedWithUndo() {
		device.signIn(EMAIL);
		send("Two for one sundaes");
		// The attachment URL points at the local gateway, whose port comes from the gateway.port
		// system property. As the checks below show, this body shows on the favorite-store tab,
		// not on the main list.
		send("Free dip cone valid@favorite", "attachment", "https://localhost:" + System.getProperty("gateway.port") + "/images/coupon.png");
		send("Blizzard week");
		// The inbox was not open when this message arrived, so a notification with the body as its
		// text is expected.
		assertTrue(notified("Blizzard week"));

		device.click("btnMenu");
		// The badge counts all three messages, including the one on the favorite-store tab.
		assertShows("txtMenu: Inbox\n  TextView txtMessageNumber: 3");
		device.clickText("Inbox");
		assertShowsInOrder("txtTitle: Blizzard week", "txtTitle: Two for one sundaes");
		assertFalse(device.screenText().contains("Free dip cone"));
		// The first row on the main tab has no attachment, so it shows the default drawable.
		assertEquals(R.drawable.img_inbox_default, imageResource());
		// After 1.5 s with the inbox open, the messages count as read and the badge disappears.
		device.advance(1500);
		assertFalse(device.screenText().contains("txtMessageNumber"));
		// The viewed message is reported under the platform's message id, as its receipt was.
		device.waitFor("the viewed event", () -> !messageIds("Message viewed", "Blizzard week").isEmpty());
		// List equality also requires the same number of received and viewed events, in the same
		// order.
		assertEquals(messageIds("Message received", "Blizzard week"), messageIds("Message viewed", "Blizzard week"));

		// lytDelete finds the first row, which is the newest. After the 700 ms of the animation
		// the row is gone, and Undo puts it back in place.
		device.click("lytDelete");
		device.advance(700);
		assertFalse(device.screenText().contains("Blizzard week"));
		device.click("btnUndo");
		assertShowsInOrder("txtTitle: Blizzard week", "txtTitle: Two for one sundaes");
		device.click("lytDelete");
		device.advance(700);
		// Done commits the deletion so that it lasts after leaving the tab.
		device.click("btnDone");

		device.click("tabFavStoreMessages");
		assertShows("txtFavStoreAddress: Set a favorite store to see its messages.", "txtTitle: Free dip cone valid@favorite");
		// The attachment loads from the gateway in the background, so the test waits until the
		// drawable is no longer the default.
		device.waitFor("the attached image", () -> imageResource() != R.drawable.img_inbox_default);
		device.click("lytDelete");
		device.advance(700);
		device.click("btnDone");
		// Leaving and reopening the inbox shows that each tab keeps only what was not deleted.
		device.pressBack();
		device.click("btnMenu");
		device.clickText("Inbox");
		assertShows("txtTitle: Two for one sundaes");
		device.click("tabFavStoreMessages");
		assertShows("txtNoMessages: No messages yet.");

		// More than 100 stored: the newest show; with the inbox open, no notification.
		device.click("tabDqMessages");
		// The 99 created here plus Latest news add 100 messages on top of the earlier ones. The
		// newest must still head the list.
		for (int i = 0; i < 99; i++) {
			Device.admin("message", "email", EMAIL, "body", "News " + i);
		}
		send("Latest news");
		assertShowsInOrder("txtTitle: Latest news", "txtTitle: News");
		assertFalse(notified("Latest news"));
	}

	/**
	 * Sends an inbox message through the stand-in a second after the ones before (the platform
	 * dates messages to the second and the app polls from a second after the newest), and lets the
	 * next poll take it in.
	 */
	private void send(String body, String... moreFields) {
		// An interrupt becomes an unchecked exception, so the test fails instead of sending too
		// early.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// List.of returns an immutable list, so it is copied into an ArrayList before the extra
		// name-value pairs are added.
		List<String> fields = new ArrayList<>(List.of("email", EMAIL, "body", body));
		fields.addAll(List.of(moreFields));
		Device.admin("message", fields.toArray(new String[0]));
		device.advance(17000);
	}

	/** The message ids of the events of this name that the stand-in recorded for this message's text. */
	private static List<String> messageIds(String eventName, String text) {
		// Events whose message property differs are skipped. Ids keep the order in which recorded
		// returns the events, and the list is empty while an event has not arrived yet.
		List<String> ids = new ArrayList<>();
		for (JsonObject event : AnalyticsUtilsTest.recorded(eventName)) {
			JsonObject properties = event.getAsJsonObject("properties");
			if (text.equals(properties.get("message").getAsString())) {
				ids.add(properties.get("messageId").getAsString());
			}
		}
		return ids;
	}

	/**
	 * Returns the resource id that Robolectric recorded for the first imgImage view's drawable.
	 * This tells the default image apart from one that was loaded.
	 */
	private int imageResource() {
		return shadowOf(((ImageView) device.view("imgImage")).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Checks every notification posted to Robolectric's manager for an exact match on the body
	 * text. String.valueOf turns a missing text into "null", which matches none of the bodies used
	 * here.
	 */
	private boolean notified(String text) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The whole screen text is the failure message, so a failed check shows what was on screen.
	 */
	private void assertShows(String... lines) {
		String screen = device.screenText();
		for (String line : lines) {
			assertTrue(screen, screen.contains(line));
		}
	}

	/**
	 * first must be present and come before second. If second is absent, indexOf gives -1 and the
	 * check fails.
	 */
	private void assertShowsInOrder(String first, String second) {
		String screen = device.screenText();
		assertTrue(screen, screen.contains(first) && screen.indexOf(first) < screen.indexOf(second));
	}
}
