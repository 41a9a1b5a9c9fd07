/*
 * Fetches the ad bucket list from the gateway. It builds a request for adImage/list, posts the
 * base arguments, and passes the parsed ListAdBucketResponse to the caller's callback when the
 * request completes.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.ListAdBucketResponse;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Map;

public class AdImageFacade {
	public static final String PATH         = "adImage/";
	
	/*
	 * Method: 	list
	 */
	public static void list(final DqOperationCallback<ListAdBucketResponse> callback) {
		Request request = RequestFactory.createRequest(PATH + "list");
		// No token or other fields are added, so only the entries that RequestFacade.getArgs
		// supplies are posted.
		Map<String, String> args = RequestFacade.getArgs();
		SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
		request.execute(op, new RequestCallback() {			
			@Override
			protected void onCompletion(String result) {
				ListAdBucketResponse response = ResponseParser.parseResponse(result, ListAdBucketResponse.class);
				// The callback is optional; when it is null, the reply is still parsed and then
				// dropped.
				if(callback != null) {
					callback.execute(response);
				}
			}			
		});		
	}
}
