/*
 * Checks that the Gson built by GsonFactory reads and writes a Date as whole epoch seconds.
 */
package com.welvotra.dairyqueen.mydq.network;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GsonFactoryTest {

	@Test
	public void datesTravelAsWholeEpochSeconds() {
		Gson gson = GsonFactory.create();
		assertEquals(new Date(1500000000000L), gson.fromJson("1500000000", Date.class));
		// 1500000000999 ms loses its 999 ms and is written as 1500000000, so the value is
		// truncated, not rounded.
		assertEquals("1500000000", gson.toJson(new Date(1500000000999L)));
	}
}
