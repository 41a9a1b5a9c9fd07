package com.welvotra.dairyqueen.mydq.serverfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvotra.dairyqueen.mydq.Device;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SubscriberFacadeTest {

	private final Device device = new Device();

	@Test
	public void registersThenSignsInWithThatPasswordOnly() {
		String email = "facade@mail.example";
		LoginResponse registered = call(callback -> SubscriberFacade.register("Ann", "Lee", "Sundae#42", null, email,
				null, "UTC", null, false, true, callback));
		assertTrue(registered.isOk());

		LoginResponse signedIn = call(callback -> SubscriberFacade.login(email, "Sundae#42", "UTC", callback));
		assertTrue(signedIn.isOk());
		assertFalse(signedIn.getData().getToken().isEmpty());
		assertEquals(registered.getData().getUser().getId(), signedIn.getData().getUser().getId());

		LoginResponse refused = call(callback -> SubscriberFacade.login(email, "Sundae#43", "UTC", callback));
		assertFalse(refused.isOk());
		assertEquals("UNAUTHORIZED", refused.getErrorCode());
	}

	private LoginResponse call(java.util.function.Consumer<DqOperationCallback<LoginResponse>> request) {
		AtomicReference<LoginResponse> answer = new AtomicReference<>();
		request.accept(new DqOperationCallback<LoginResponse>() {
			@Override
			protected void onResponse(LoginResponse result) {
				answer.set(result);
			}
		});
		device.waitFor("the gateway's answer", () -> answer.get() != null);
		return answer.get();
	}
}
