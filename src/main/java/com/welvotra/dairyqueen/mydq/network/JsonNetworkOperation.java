/*
 * Creates POST operations whose body is a JSON-RPC 2.0 request object carrying id, jsonrpc, method
 * and params. The wrapper is serialized once with GsonFactory when the operation is built, and the
 * JSON text is kept as a string. getData returns that text as UTF-8 bytes with a matching JSON
 * content type.
 */
package com.welvotra.dairyqueen.mydq.network;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class JsonNetworkOperation extends SimpleNetworkOperation {

    private static class JsonRequestWrapper {

        private static final String JSON_RPC_VERSION = "2.0";

        /**
         * Shared by all wrappers and starts at 1; getAndIncrement gives each request a distinct id
         * even across threads.
         */
        private static final AtomicInteger ID_GENERATOR = new AtomicInteger(1);

        private final int id;
        private final String jsonrpc;
        private final String method;
        private final Map<String, Object> params;

        public JsonRequestWrapper(String method, Map<String, Object> params) {
            this.jsonrpc = JSON_RPC_VERSION;
            this.id = ID_GENERATOR.getAndIncrement();
            this.method = method;
            this.params = params;
        }
    }

    public static JsonNetworkOperation post(Map<String, Object> params, String operationName) {

        JsonRequestWrapper requestWrapper = new JsonRequestWrapper(operationName, params);
        return new JsonNetworkOperation(requestWrapper, "POST");
    }

    private final String jsonData;

    private JsonNetworkOperation(Object valueObject, String requestMethod) {
        super(null, requestMethod, null);
        // A null value object yields an empty body, which DqCustomerNetworkRequest sends without
        // writing any output.
        if (valueObject != null) {
            final Gson gson = GsonFactory.create();
            jsonData = gson.toJson(valueObject);
        } else {
            jsonData = "";
        }
    }

    @Override
    public byte[] getData() {
        byte[] data = null;

        try {
            // UTF-8 matches the charset stated by getContentType.
            data = jsonData.getBytes("UTF-8");
        } catch (Exception e) {
        	// This should never be executed
        	data = jsonData.getBytes();
        }

        return data;
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }
}
