/*
 * Checks the subscriber calls against a running backend: registering an account, signing in with
 * its password, and being refused with a different one. Each step gets its LoginResponse from
 * device.answer, which is given a lambda that passes the callback on to the SubscriberFacade call.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriberFacadeTest {

	private final Device device = new Device();

	@Test
	public void registersThenSignsInWithThatPasswordOnly() {
		String email = "facade@mail.example";
		LoginResponse registered = device.answer(callback -> SubscriberFacade.register("Ann", "Lee", "Sundae#42", null, email,
				null, "UTC", null, false, true, callback));
		assertTrue(registered.isOk());

		LoginResponse signedIn = device.answer(callback -> SubscriberFacade.login(email, "Sundae#42", "UTC", callback));
		assertTrue(signedIn.isOk());
		assertFalse(signedIn.getData().getToken().isEmpty());
		// Matching user ids show that the sign-in reached the account that registration created.
		assertEquals(registered.getData().getUser().getId(), signedIn.getData().getUser().getId());

		// This password differs from the registered one only in its last digit.
		LoginResponse refused = device.answer(callback -> SubscriberFacade.login(email, "Sundae#43", "UTC", callback));
		assertFalse(refused.isOk());
		assertEquals("UNAUTHORIZED", refused.getErrorCode());
	}
}
