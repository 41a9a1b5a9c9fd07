/*
 * Wraps the subscriber calls of the retail messaging service: logging out, registering a device
 * token, and looking up an old user id. Each method builds a fresh argument map, sends it to PATH
 * plus the endpoint name, parses the raw response into the matching response type, and passes it
 * to the callback if one was given. PushNotificationFacade calls registerDeviceToken, passing a
 * null callback, after it stores a new or changed push registration id.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.EmptyDataResponse;
import com.welvotra.dairyqueen.mydq.response.StringDataResponse;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Map;

public class RetailMessagingFacade {
    /**
     * The prefix for every endpoint in this class; for example, "retailMessaging/" plus
     * "subscriber/logout" gives the logout path.
     */
    public static final String PATH = "retailMessaging/";

    public static void logout(String token, final DqOperationCallback<EmptyDataResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "subscriber/logout");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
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
    public static void registerDeviceToken(String token, String oldDeviceToken, String newDeviceToken, final DqOperationCallback<EmptyDataResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "subscriber/registerDeviceToken");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        // The device type is always sent as ANDROID, whichever token values are passed.
        args.put("deviceType","ANDROID");

        // oldDeviceToken and newDeviceToken parameters are optional
        if (!StringUtils.isEmpty(oldDeviceToken)) {
            // Both device tokens are added only when they are non-empty, so an empty or null old
            // token (before the first registration has been stored) leaves the key out of the
            // request entirely.
            args.put("oldDeviceToken", oldDeviceToken);
        }

        if (!StringUtils.isEmpty(newDeviceToken)) {
            args.put("newDeviceToken", newDeviceToken);
        }

        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                EmptyDataResponse r = ResponseParser.parseResponse(response, EmptyDataResponse.class);

                // execute callback
                if (callback != null) {
                    // When the callback is null, as in the calls from PushNotificationFacade, the
                    // parsed response is simply dropped.
                    callback.execute(r);
                }
            }
        });

    }
    public static void getOldUserId(String token, String login,  final DqOperationCallback<StringDataResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "subscriber/getOldUserId");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        // The login value is sent under the key "credential", not "login".
        args.put("credential", login);
        // This is the only call in this class sent as a GET; the other two use POST.
        SimpleNetworkOperation op = SimpleNetworkOperation.get(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                StringDataResponse r = ResponseParser.parseResponse(response, StringDataResponse.class);
                // execute callback
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });

    }
}
