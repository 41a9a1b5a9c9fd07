/*
 * Puts a freshly generated request id, as a decimal string under "requestId", into an argument
 * map, replacing any value already under that key. The map must be non-null and mutable.
 */
package com.welvotra.dairyqueen.mydq.tools;

import com.welvotra.dairyqueen.mydq.ServicesHolder;

import java.util.Map;

public class RequestIdHelper
{
	private static final boolean ENABLED = true;
	public static final String REQUEST_ID_ARGUMENT_NAME = "requestId";

// ========================== Public methods =====================================

	public static void addRequestId(Map<String, String> arguments)
	{
		if (ENABLED)
		{
			long requestId = ServicesHolder.getRequestIdGenerator().getId();
			arguments.put(REQUEST_ID_ARGUMENT_NAME, Long.toString(requestId));
		}
	}

}
