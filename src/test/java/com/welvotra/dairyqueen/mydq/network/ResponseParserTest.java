/*
 * Checks ResponseParser's envelope handling: status, data, message and errorCode. isOk is true
 * only for the status "Success", and empty or unparsable input gives a Failure response instead of
 * null. Each case parses into GetStoreListResponse.
 */
package com.welvotra.dairyqueen.mydq.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse.ResponseStatus;
import com.welvotra.dairyqueen.mydq.response.GetStoreListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

	private static GetStoreListResponse parse(String json) {
		return ResponseParser.parseResponse(json, GetStoreListResponse.class);
	}

	@Test
	public void successEnvelopeIsOkAndCarriesItsData() {
		GetStoreListResponse response = parse("{\"status\":\"Success\",\"data\":[{\"id\":7,\"name\":\"Main St\","
				+ "\"features\":[\"MobilePayment\"],\"lastUpdated\":1500000000123,\"archived\":false}]}");
		assertTrue(response.isOk());
		assertEquals(Integer.valueOf(7), response.getData().get(0).getId());
		assertEquals(Arrays.asList(StoreFeature.MobilePayment), response.getData().get(0).getFeatures());
		assertEquals(Long.valueOf(1500000000123L), response.getData().get(0).getLastUpdated());
		assertFalse(response.getData().get(0).isHidden());
	}

	@Test
	public void failureAndGenericErrorAreNotOk() {
		GetStoreListResponse failure = parse("{\"status\":\"Failure\",\"message\":\"No\",\"errorCode\":\"ACCOUNT_LOCKED\"}");
		assertFalse(failure.isOk());
		assertEquals("ACCOUNT_LOCKED", failure.getErrorCode());
		assertEquals("No", failure.getMessage());

		// With no status at all, the status is null and the response is not ok.
		GetStoreListResponse generic = parse("{\"message\":\"Try again later\"}");
		assertFalse(generic.isOk());
		assertNull(generic.getStatus());
		// Only "Success" counts; "OK" does not.
		assertFalse(parse("{\"status\":\"OK\"}").isOk());
	}

	@Test
	public void emptyOrGarbageInputGivesAFailureResponseNeverNull() {
		// null, empty and HTML bodies are each parsed.
		for (String json : new String[] { null, "", "<html>Bad gateway</html>" }) {
			GetStoreListResponse response = parse(json);
			assertEquals(ResponseStatus.Failure, response.getStatus());
			assertFalse(response.isOk());
		}
	}
}
