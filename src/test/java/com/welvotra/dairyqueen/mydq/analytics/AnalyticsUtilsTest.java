/*
 * Checks analytics events by reading them back from the record that the test server keeps. One
 * test signs in with set balances, then checks the home page event's user id and balance
 * properties, and that the activity monitor reports foreground and then stopped. The other builds
 * wallet events directly to show that one with no required property, a null property value or a
 * null user is dropped, and only the complete one reaches the server.
 */
package com.welvotra.dairyqueen.mydq.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventProperty;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventPropertyValue;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes.EventType;
import com.welvotra.dairyqueen.mydq.monitor.ActiveActivityMonitor;
import com.welvotra.dairyqueen.mydq.monitor.ActiveActivityMonitor.Mode;
import com.welvotra.dairyqueen.mydq.user.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilsTest {

	private final Device device = new Device();

	@Test
	public void theSignedInHomeRecordsItsOpeningAndRunsTheMonitorsUntilLeft() {
		// The extra key/value pairs set up the account: balance 1250 and spoons 3, which come back
		// as sva_balance and loyalty_balance.
		device.signIn("analytics@mail.example", "balance", "1250", "spoons", "3");
		// Gives the activity monitor time to see the home screen in front before its mode is read.
		device.advance(500);
		assertEquals(Mode.FOREGROUND, ActiveActivityMonitor.getApplicationMode());
		device.waitFor("the home's event", () -> !recorded("Opened Home Page").isEmpty());
		JsonObject event = recorded("Opened Home Page").get(0);
		assertEquals(UserSettings.getUser().getId(), event.get("userId").getAsString());
		JsonObject properties = event.getAsJsonObject("properties");
		assertEquals(1250, properties.get("sva_balance").getAsInt());
		assertEquals(3, properties.get("loyalty_balance").getAsInt());

		// Backing out of home leaves the app, so the mode becomes STOPPED rather than BACKGROUND.
		device.pressBack();
		assertEquals(Mode.STOPPED, ActiveActivityMonitor.getApplicationMode());
	}

	@Test
	public void anEventWithoutItsUserOrARequiredPropertyIsDropped() {
		AtomicBoolean droppedEnded = new AtomicBoolean();
		// No property is added, so the event is dropped. Its end action runs synchronously, which
		// is why it is checked without waiting.
		AnalyticsUtils.createEvent(EventType.OPENED_WALLET, "7001").send(() -> droppedEnded.set(true));
		assertTrue("a dropped event's end action runs at once", droppedEnded.get());
		// The required property is present, but its value is null.
		AnalyticsUtils.createEvent(EventType.OPENED_WALLET, "7002").addProperty(EventProperty.OPENED_WALLET_USING, null).send();
		// The property is set, but the user id is null.
		AnalyticsUtils.createEvent(EventType.OPENED_WALLET, null).addProperty(EventPropertyValue.OPENED_WALLET_USING_NAVIGATIONAL_MENU).send();
		AtomicBoolean sent = new AtomicBoolean();
		AnalyticsUtils.createEvent(EventType.OPENED_WALLET, "7004").addProperty(EventPropertyValue.OPENED_WALLET_USING_NAVIGATIONAL_MENU).send(() -> sent.set(true));
		// Only the complete event is answered, so waiting for its callback is enough before
		// reading the record.
		device.waitFor("the valid event's answer", sent::get);

		List<JsonObject> wallet = recorded("Opened Wallet");
		// Only 7004 appears; the three dropped events never reached the server.
		assertEquals(1, wallet.size());
		assertEquals("7004", wallet.get(0).get("userId").getAsString());
		// An EventPropertyValue carries both the property name, "using", and its value.
		assertEquals("navigational menu", wallet.get(0).getAsJsonObject("properties").get("using").getAsString());
	}

	/** The events of this name that the stand-in's analytics service recorded. */
	public static List<JsonObject> recorded(String eventName) {
		// Shared with other tests; keeps matching events in the order the server recorded them.
		List<JsonObject> events = new ArrayList<>();
		// The admin answer is an object whose data array holds one entry per call, each wrapping
		// an event object.
		for (JsonElement call : JsonParser.parseString(Device.admin("analytics")).getAsJsonObject().getAsJsonArray("data")) {
			JsonObject event = call.getAsJsonObject().getAsJsonObject("event");
			if (eventName.equals(event.get("eventName").getAsString())) {
				events.add(event);
			}
		}
		return events;
	}
}
