/*
 * Talks to the V2 messaging platform. list fetches the chat history, optionally from a given time
 * onward, and parses it into a ListMessageV2Response for the callback. removeToken unregisters an
 * Android device token and sets no callback of its own. Both calls send the session token in an
 * mz_token header, declare a JSON content type, and pass their arguments through a GET operation.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import android.util.Log;

import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.MessagePlatformV2RequestFactory;
import com.welvotra.dairyqueen.mydq.network.MessagingPlatformV2ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.ListMessageV2Response;
import com.welvotra.dairyqueen.mydq.visitor.MessagingPlatformV2Visitor;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Date;
import java.util.Map;

public class MessagingPlatformFacadeV2 {
	private static final String TAG = MessagingPlatformFacadeV2.class.getSimpleName();
	
	public static void list(final String token, final Long since, final DqOperationCallback<ListMessageV2Response> callback) {		
		Request request = MessagePlatformV2RequestFactory.createRequest("/chat/getfullhistory");
		
		// Headers and query arguments come from two separate getArgs calls, so any base entries
		// that getArgs supplies appear in both.
		Map<String, String> extraHeaders = RequestFacade.getArgs();
		Map<String, String> args = RequestFacade.getArgs();
		Log.d(TAG, "GetFullHistory since: " + since);
		// since is in milliseconds since the epoch, as new Date(long) expects. When it is null, no
		// since argument is sent; otherwise it is formatted with the visitor's request date
		// format.
		if(since != null) {
			args.put("since", MessagingPlatformV2Visitor.getRequestDateFormat().format(new Date(since)));
		}
		extraHeaders.put("Content-Type", "application/json");
		extraHeaders.put("mz_token", token);
		SimpleNetworkOperation op = SimpleNetworkOperation.get(args);
		op.setExtraHeaders(extraHeaders);
		
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String result) {
				ListMessageV2Response response = MessagingPlatformV2ResponseParser.parseResponse(result, ListMessageV2Response.class);
				// The callback is optional; when it is null, the parsed reply is dropped.
				if(callback != null) {
					callback.execute(response);
				}
			}
		});		
	}
	
	public static void removeToken(String token, String deviceToken) {
		Request request = MessagePlatformV2RequestFactory.createRequest("/user/removeDeviceToken");
		
		Map<String, String> extraHeaders = RequestFacade.getArgs();
		Map<String, String> args = RequestFacade.getArgs();
		args.put("deviceToken", deviceToken);
		// The device type is always sent as ANDROID, alongside whatever device token the caller
		// passes.
		args.put("deviceType", "ANDROID");
		extraHeaders.put("Content-Type", "application/json");
		extraHeaders.put("mz_token", token);
		SimpleNetworkOperation op = SimpleNetworkOperation.get(args);
		op.setExtraHeaders(extraHeaders);
		
		// No callback is given, so nothing here parses or reports the reply.
		request.execute(op, null);
	}
}
