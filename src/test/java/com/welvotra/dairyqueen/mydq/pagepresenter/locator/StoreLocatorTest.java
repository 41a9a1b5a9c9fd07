/*
 * Tests the store locator. A geocoder shadow answers two place names, and stores are added and
 * changed on the test server through admin calls. The list is checked nearest first with
 * distances, through the Mobile payment filter, a search outside the US and one inside, and taps
 * on the map that hide and reshow the list. A store change is checked after the hourly sync.
 * placeDevice() is also used by StoreDetailsTest.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;
import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreLocatorTest.PlacesGeocoder.class)
public class StoreLocatorTest {

	/** The device's geocoder, which Robolectric leaves unanswered: Chicago in the US, Toronto outside. */
	@Implements(Geocoder.class)
	public static class PlacesGeocoder {
		/**
		 * Any name other than the two gives an empty list; maxResults is not used.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<>();
			if (name.equals("Chicago") || name.equals("Toronto")) {
				Address place = new Address(Locale.US);
				// The country code separates the two answers; only the US result moves the list.
				place.setCountryCode(name.equals("Chicago") ? "US" : "CA");
				place.setLatitude(name.equals("Chicago") ? 41.94 : 43.65);
				place.setLongitude(name.equals("Chicago") ? -87.65 : -79.38);
				found.add(place);
			}
			return found;
		}
	}

	/**
	 * Hours are "Day open:close" in 24-hour time, so "Mon 11:00:21:00" shows as 11:00 am - 09:00
	 * pm. Only DriveThru is listed, so the Mobile payment filter hides this store.
	 */
	private static final String CAPITOL_AVENUE = "{\"name\": \"Capitol Avenue\", \"latitude\": 39.775, \"longitude\": -89.66,"
			+ " \"address\": {\"address1\": \"500 Capitol Ave\", \"city\": \"Springfield\", \"state\": \"IL\", \"zip\": \"62701\"},"
			+ " \"storeHours\": [\"Mon 11:00:21:00\", \"Tue 11:00:21:00\", \"Wed 11:00:21:00\", \"Thu 11:00:21:00\","
			+ " \"Fri 11:00:21:00\", \"Sat 11:00:21:00\", \"Sun 11:00:21:00\"], \"features\": [\"DriveThru\"]}";

	private final Device device = new Device();

	@Test
	public void storesSyncedAtStartAreListedNearestFirstFilteredSearchedAndMapped() {
		placeDevice(39.79, -89.644);
		// The admin answer's data.id is the new store's id, kept for the later update.
		int capitol = JsonParser.parseString(Device.admin("store", CAPITOL_AVENUE)).getAsJsonObject()
				.getAsJsonObject("data").get("id").getAsInt();
		device.launch();
		device.click("btnSkip");
		device.click("btnStoreLocator");
		// Gives the fix and the list time to load.
		device.advance(1000);
		// The bundled store (100 Main Street), then the stand-in's newer one, each with its distance.
		String springfield = "TextView: Mobile payment\n  TextView txtDistance: 0.6 mi\n"
				+ "  TextView txtAddress: 500 Capitol Ave Springfield, IL, 62701\n"
				+ "  TextView txtStoreHours: Open today: 11:00 am - 09:00 pm\n  TextView txtDistance: 1.3 mi\n";
		// From 39.79,-89.644 to Capitol Avenue at 39.775,-89.66 is about 1.67 km by 1.37 km, so
		// about 2.16 km, shown as 1.3 mi. Its row following the first store's 0.6 mi row shows the
		// nearest-first order.
		assertShows("txtAddress: 100 Main Street Springfield, IL, 62701", springfield);

		device.click("btnFilter");
		device.clickText("Mobile payment");
		device.advance(1000);
		// Capitol Avenue has no mobile payment, so the filter hides it.
		assertFalse(device.screenText().contains("Capitol"));
		device.click("btnFilter");
		device.clickText("All stores");
		device.advance(1000);
		assertShows(springfield);

		device.type("txtSearch", "Toronto");
		device.click("btnSearch");
		device.advance(1000);
		// Toronto geocodes outside the US, and the list stays as it was.
		assertShows(springfield);
		device.type("txtSearch", "Chicago");
		device.click("btnSearch");
		device.advance(1000);
		// Chicago geocodes to 41.94,-87.65, and the store there is listed.
		assertShows("txtAddress: 3150 N Broadway Chicago, IL, 60657");

		// A tap away from any store hides the list; a tap at the store's position shows it again.
		tapMap(new LatLng(41.9, -87.7));
		device.advance(1000);
		assertEquals(View.GONE, device.view("frmList").getVisibility());
		tapMap(new LatLng(41.94, -87.653));
		device.advance(1000);
		assertEquals(View.VISIBLE, device.view("frmList").getVisibility());
		assertShows("txtAddress: 3150 N Broadway Chicago, IL, 60657");

		// A later change reaches the app with the hourly sync.
		device.pressBack();
		// Only the address changes; the id picks the store to update.
		Device.admin("store", "{\"id\": " + capitol + ", \"address\": {\"address1\": \"600 Capitol Ave\", \"city\": \"Springfield\", \"state\": \"IL\", \"zip\": \"62701\"}}");
		// Moves the main looper's clock on an hour so the hourly sync runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		device.waitFor("the hourly sync", () -> "600 Capitol Ave".equals(DatastoreFacade.get(capitol).getAddress().getAddress1()));
		device.click("btnStoreLocator");
		device.advance(1000);
		assertShows("txtAddress: 600 Capitol Ave Springfield, IL, 62701");
	}

	/** Gives the device a gps fix here. */
	static void placeDevice(double latitude, double longitude) {
		// Time and elapsed time come from the current clocks so the fix counts as fresh.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	private void tapMap(LatLng at) {
		MapView map = device.view("mapView");
		// The map's projection turns the coordinate into a screen point; a down and an up at that
		// point at the same time make a tap.
		Point point = map.getMap().getProjection().toScreenLocation(at);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y, 0));
		device.settle();
	}

	/**
	 * Every text must appear; a failure shows the whole screen.
	 */
	private void assertShows(String... texts) {
		String screen = device.screenText();
		for (String text : texts) {
			assertTrue(screen, screen.contains(text));
		}
	}
}
