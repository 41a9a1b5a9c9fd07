/*
 * Wraps the store endpoints: fetching one store, searching for stores, and the check-in life cycle
 * of checking in, checking out and polling a check-in's last update. Most calls are asynchronous
 * and report through an optional callback, while list runs on the caller's thread and returns its
 * result directly. Check-in and check-out also keep the locally stored check-in and store id in
 * UserSettings in step with the server's answers.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqCustomerNetworkRequest;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.CheckInLastUpdatedResponse;
import com.welvotra.dairyqueen.mydq.response.CheckInResponse;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.response.GetStoreListResponse;
import com.welvotra.dairyqueen.mydq.response.GetStoreResponse;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Map;

public class StoreFacade {
	public static final String PATH = "store/";

    /**
     * Fetches one store by its id, which is sent under the key "id" without a token.
     */
    public static void get(String id, final DqOperationCallback<GetStoreResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "get");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("id", id);
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                GetStoreResponse r = ResponseParser.parseResponse(response, GetStoreResponse.class);

                // execute callback
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });

    }

    /**
     * Every filter is optional, and a null filter is left out of the request; for example, radius
     * 5 with everything else null sends only radius="5".
     */
    public static GetStoreListResponse list(Float longitude, Float latitude, Integer radius, Long lastUpdated, Integer limit) {
        DqCustomerNetworkRequest request = RequestFactory.createRequest(PATH + "list");
        Map<String, String> args = RequestFacade.getArgs();
        if (longitude != null) {
            args.put("longitude", Float.toString(longitude));
        }
        if (latitude != null) {
            args.put("latitude", Float.toString(latitude));
        }
        if (radius != null) {
            args.put("radius", Integer.toString(radius));
        }
        if (lastUpdated != null) {
            args.put("lastUpdated", lastUpdated.toString());
        }
        if (limit != null) {
            args.put("limit", limit.toString());
        }
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        // Blocks the calling thread until the raw response string comes back, instead of using a
        // callback as the other methods do.
        String response = request.executeOnTheSameThread(op);
        // The parsed result goes straight back to the caller, so the caller must handle whatever
        // the parser yields for a bad response.
        return ResponseParser.parseResponse(response, GetStoreListResponse.class);
    }

    public static void checkIn(final String token, final String storeId, final DqOperationCallback<CheckInResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "checkIn");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        args.put("id", storeId);
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                CheckInResponse r = ResponseParser.parseResponse(response, CheckInResponse.class);
                // The check-in and its store id are stored only when the response carries data,
                // and this happens before the logout check below.
                if (r != null && r.getData() != null) {
                    UserSettings.setCheckIn(r.getData());
                    UserSettings.setCheckInStoreId(storeId);
                }

                // user logged out before the check in response came back from the server
                if (!UserSettings.isLoggedIn()) {

                    // notify UI
                    if (callback != null) {
                        // If the user has logged out while the request was in flight, the UI gets
                        // null instead of the response, and a check-out is sent with the same
                        // token to undo the check-in on the server.
                        callback.execute(null);
                    }

                    // perform check out
                    StoreFacade.checkOut(token, null);

                } else if (callback != null) {
                    // Only a user who is still logged in receives the parsed response, which may
                    // be null or carry no data.
                    callback.execute(r);
                }
            }
        });

    }

    public static void checkOut(String token, final DqOperationCallback<GatewayResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "checkOut");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                GatewayResponse r = ResponseParser.parseResponse(response, GatewayResponse.class);
                // The local check-in is cleared only when the server confirms success; a failed
                // check-out leaves the stored check-in in place.
                if (r != null && r.isOk()) {
                    UserSettings.setCheckIn(null);
                    UserSettings.setCheckInStoreId(null);
                }

                if (callback != null) {
                    // The callback receives the response even when it is not ok, so callers can
                    // tell the two cases apart.
                    callback.execute(r);
                }
            }
        });

    }

    public static void getCheckInLastUpdated(String token, String checkInId, final DqOperationCallback<CheckInLastUpdatedResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "getCheckInLastUpdated");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        // The check-in id goes under the key "id", the same key that get and checkIn use for a
        // store id.
        args.put("id", checkInId);
        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                CheckInLastUpdatedResponse r = ResponseParser.parseResponse(response, CheckInLastUpdatedResponse.class);
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });

    }



}
