/*
 * Asks the server for its current time and passes the parsed TimeResponse to the callback, which
 * may be null. The call runs asynchronously through the shared request machinery.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.TimeResponse;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

public class ServerFacade {

    public static final String PATH = "server/";

    public static void getTime(final DqOperationCallback<TimeResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "getTime");
        // No argument map is built, so no token is sent; any caller can use this call without
        // being signed in.
        SimpleNetworkOperation op = SimpleNetworkOperation.get();
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String response) {
                TimeResponse r = ResponseParser.parseResponse(response, TimeResponse.class);

                // execute callback
                if (callback != null) {
                    callback.execute(r);
                }
            }
        });

    }
}
