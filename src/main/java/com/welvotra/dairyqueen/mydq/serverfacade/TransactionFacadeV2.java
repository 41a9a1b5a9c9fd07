package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.TransactionResponse;
import com.welvotra.dairyqueen.mydq.tools.RequestIdHelper;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Map;

/**
 * The "v2/transaction/" variant of executeReload. It takes the same arguments as the version in
 * TransactionFacade and also sends the user's PIN.
 */
public class TransactionFacadeV2 {

	// - Constants : public --------------------------------------------------------------------
	
	public static final String PATH = "v2/transaction/";

	// - Functions : public --------------------------------------------------------------------

	public static void executeReload(final String token, final String pin, final Integer srcWalletId, final Integer dstWalletId, final Integer amount, final DqOperationCallback<TransactionResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "executeReload");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			// The PIN is put whatever its value. Unlike dstWalletId below, it has no null check.
			args.put("pin", pin);
			// srcWalletId and amount must be non-null. toString on a null here throws
			// NullPointerException before any request is made.
			args.put("srcWalletId", srcWalletId.toString());
			
			if (dstWalletId != null) {
				args.put("dstWalletId", dstWalletId.toString());
			}
			
			args.put("amount",  amount.toString());
			
			// A request id is added just as in the v1 reload call.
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
