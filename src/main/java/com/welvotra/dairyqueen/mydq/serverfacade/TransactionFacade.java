package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.TransactionListResponse;
import com.welvotra.dairyqueen.mydq.response.TransactionResponse;
import com.welvotra.dairyqueen.mydq.tools.RequestIdHelper;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Map;

/**
 * Static wrappers for the "transaction/" gateway calls. All are POSTs carrying the token. Only
 * executeReload adds a request id.
 */
public class TransactionFacade {

	// - Constants : public --------------------------------------------------------------------
	
	public static final String PATH = "transaction/";

	// - Functions : public --------------------------------------------------------------------

	public static void get(final String token, final String id, final DqOperationCallback<TransactionResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "get");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			// The id is a String and is put as given, with no null or empty check.
			args.put("id", id);
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final TransactionResponse r = ResponseParser.parseResponse(response, TransactionResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

	/**
	 * list sends the token and, when non-null, the count. A null count lets the server choose how
	 * many entries come back.
	 */
	public static void list(final String token, final Integer count, final DqOperationCallback<TransactionListResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "list");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			
			if (count != null) {
				args.put("count", count.toString());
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
				final TransactionListResponse r = ResponseParser.parseResponse(response, TransactionListResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}


	/**
	 * executeReload moves an amount from a source wallet to an optional destination wallet.
	 * srcWalletId and amount are unboxed through toString, so a null in either throws
	 * NullPointerException before the request is sent.
	 */
	public static void executeReload(final String token, final Integer srcWalletId, final Integer dstWalletId, final Integer amount, final DqOperationCallback<TransactionResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "executeReload");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("srcWalletId", srcWalletId.toString());
			
			// A null destination wallet leaves the key out.
			if (dstWalletId != null) {
				args.put("dstWalletId", dstWalletId.toString());
			}
			
			// Sent as the decimal form of the Integer, e.g. 500 becomes "500".
			args.put("amount",  amount.toString());
			
			// The request id is added last, after all transfer fields are in place.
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
				final TransactionResponse r = ResponseParser.parseResponse(response, TransactionResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

}
