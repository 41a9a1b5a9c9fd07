package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqCustomerNetworkRequest;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.StoreTransactionListResponse;
import com.welvotra.dairyqueen.mydq.response.StoreTransactionResponse;
import com.welvotra.dairyqueen.mydq.tools.RequestIdHelper;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Static wrappers for the "storeTransaction/" gateway calls. Each call builds its arguments on a
 * fresh RequestFacade.getArgs() map and POSTs them. It parses the reply into a typed response and
 * hands that to the callback. A null callback still sends the request, and the parsed reply is
 * then dropped.
 */
public class StoreTransactionFacade {

	// - Constants : public --------------------------------------------------------------------
	
	public static final String PATH = "storeTransaction/";

	// - Functions : public --------------------------------------------------------------------

	public static void cancel(final String token, final int id, final DqOperationCallback<StoreTransactionResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "cancel");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			// cancel sends only the token and the transaction id, with no request id, unlike
			// execute, initialize and acknowledge.
			args.put("token", token);
			args.put("id", Integer.toString(id));
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final StoreTransactionResponse r = ResponseParser.parseResponse(response, StoreTransactionResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

	/**
	 * execute confirms a transaction by id. The amount and autoConfirm fields are optional, and a
	 * request id is added so the call can be told apart from a repeat.
	 */
	public static void execute(final String token, final int id, final Long amount, final boolean autoConfirm, final DqOperationCallback<StoreTransactionResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "execute");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("id", Integer.toString(id));
			
			// The request id is added before the optional fields. Its position does not matter to
			// a map, but every mutating call in these facades adds one.
			RequestIdHelper.addRequestId(args);
			
			// autoConfirm is only sent when true, so passing false sends the same request as
			// leaving the flag out.
			if (autoConfirm) {
				args.put("autoConfirm", Boolean.toString(autoConfirm));
			}
			
			// A null amount leaves the field out entirely. Otherwise it goes out as plain digits,
			// e.g. 250L becomes "250".
			if (amount != null) {
				args.put("amount", Long.toString(amount));
			}
			
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final StoreTransactionResponse r = ResponseParser.parseResponse(response, StoreTransactionResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

	
	/**
	 * initialize opens a store transaction. Only the token is required. The check-in id is read
	 * from UserSettings instead of being passed in.
	 */
	public static void initialize(final String token, final Long couponId, final Long amount, final DqOperationCallback<StoreTransactionResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "initialize");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			
			// The check-in id is only sent when both the stored check-in and its id are non-null.
			// Otherwise the request goes out without it.
			if (UserSettings.getCheckIn() != null && UserSettings.getCheckIn().getId() != null) {
				args.put("checkInId", UserSettings.getCheckIn().getId().toString());
			}
			
			// couponId and amount are each left out when null, so any mix of the two can be sent.
			if (couponId != null) {
				args.put("couponId", couponId.toString());
			}
			
			if (amount != null) {
				args.put("amount", Long.toString(amount));
			}
			
			RequestIdHelper.addRequestId(args);

		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final StoreTransactionResponse r = ResponseParser.parseResponse(response, StoreTransactionResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

	/**
	 * get reads one store transaction by id and does not add a request id.
	 */
	public static void get(final String token, final int id, final DqOperationCallback<StoreTransactionResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "get");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("id", Integer.toString(id));
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final StoreTransactionResponse r = ResponseParser.parseResponse(response, StoreTransactionResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

	/**
	 * getPending lists pending store transactions for a check-in. It is the only call here that
	 * takes an Executor, and it hands that Executor to execute along with the callback.
	 */
	public static void getPending(final String token, final long checkInId, final Executor executor, final DqOperationCallback<StoreTransactionListResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final DqCustomerNetworkRequest request = 
				RequestFactory.createRequest(PATH + "getPending");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("checkInId", Long.toString(checkInId));
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, executor, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final StoreTransactionListResponse r = ResponseParser.parseResponse(response, StoreTransactionListResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}


	/**
	 * acknowledge takes a boxed Integer id. Integer.toString(id) unboxes it, so a null id throws
	 * NullPointerException while the arguments are built, before any request is made. The reply is
	 * parsed as a list response, not a single transaction.
	 */
	public static void acknowledge(final String token, final Integer id, final DqOperationCallback<StoreTransactionListResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "acknowledge");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("id", Integer.toString(id));
			
			RequestIdHelper.addRequestId(args);

		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final StoreTransactionListResponse r = ResponseParser.parseResponse(response, StoreTransactionListResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

}
