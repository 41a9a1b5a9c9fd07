/*
 * Wraps the reward endpoints: listing the user's rewards, fetching one offer, redeeming a reward,
 * and setting the state of one or several offers. Every method builds a fresh sorted argument map,
 * sends it to PATH plus the endpoint name, parses the response into its response type and hands it
 * to the optional callback on completion. Only the three state-changing calls (redeem,
 * updateState, updateStates) also attach a request id through RequestIdHelper before sending. None
 * of them waits for the response; results arrive only through the callback.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.model.type.OfferState;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.EmptyDataResponse;
import com.welvotra.dairyqueen.mydq.response.ListOfferResponse;
import com.welvotra.dairyqueen.mydq.response.OfferResponse;
import com.welvotra.dairyqueen.mydq.tools.RequestIdHelper;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.List;
import java.util.Map;

public class RewardFacade {
	/**
	 * The endpoint prefix; each method appends its own name, for example "reward/" plus "list".
	 */
	public static final String PATH = "reward/";

    public static void listRewards(String token, final DqOperationCallback<ListOfferResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "list");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        // Listing sends only the token and no paging or filter arguments.
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                ListOfferResponse r = ResponseParser.parseResponse(response, ListOfferResponse.class);
                // execute callback
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });
    }

    public static void get(String token, int personId, int offerId, final DqOperationCallback<OfferResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "get");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        // The numeric ids are converted to decimal strings because the argument map holds only
        // strings.
        args.put("personId", Integer.toString(personId));
        args.put("offerId", Integer.toString(offerId));
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                // The response is passed on exactly as parsed, including whatever ResponseParser
                // returns for a response it cannot read.
                OfferResponse r = ResponseParser.parseResponse(response, OfferResponse.class);

                // execute callback
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });

    }

    public static void redeem(String token, int rewardId, final DqOperationCallback<EmptyDataResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "redeem");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        args.put("rewardId", Integer.toString(rewardId));
        // RequestIdHelper adds its entry into this same map, so it must be called after the other
        // arguments are put and before the operation is built from them.
        RequestIdHelper.addRequestId(args);
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                EmptyDataResponse r = ResponseParser.parseResponse(response, EmptyDataResponse.class);

                // execute callback
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });

    }

    public static void updateState(String token, OfferState offerState, String offerId, final DqOperationCallback<EmptyDataResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "updateState");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        // offerState must not be null, because toString is called on it directly.
        args.put("offerState", offerState.toString());
        // Unlike get, this call takes the offer id as a string and sends it unchanged.
        args.put("offerId", offerId);
        RequestIdHelper.addRequestId(args);
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                EmptyDataResponse r = ResponseParser.parseResponse(response, EmptyDataResponse.class);

                // execute callback
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });

    }

    public static void updateStates(String token, OfferState offerState, List<Long> offerIds, final DqOperationCallback<EmptyDataResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "updateStates");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        args.put("offerState", offerState.toString());
        // The whole id list is collapsed into one string value with a comma separator, so the
        // server receives a single offerIds argument rather than one per id.
        args.put("offerIds", StringUtils.explode(offerIds, ","));
        // A single request id covers the whole batch of offers.
        RequestIdHelper.addRequestId(args);
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                EmptyDataResponse r = ResponseParser.parseResponse(response, EmptyDataResponse.class);

                // execute callback
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });

    }


}
