/*
 * Sends one HTTPS request for a NetworkOperation and returns the response body as a string. It can
 * run on a background AsyncTask that hands the result to a RequestCallback, or synchronously on
 * the calling thread. Each call builds a new Task, whose doInBackground repeats doIt while the
 * network is up and the host keeps closing the connection early. doIt builds the URL and headers,
 * writes a POST body and reads the success or error stream. It falls back to a shared generic JSON
 * error when nothing was read. The read timeout and that error text are static and are loaded from
 * resources by the first constructor call.
 */
package com.welvotra.dairyqueen.mydq.network;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.tools.AsyncTaskHelper;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.core.CoreSettings;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.network.NetworkMgr;
import com.dradelio.libdroid.network.NetworkOperation;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;
import com.dradelio.libdroid.tools.StringUtils;

import info.guardianproject.netcipher.NetCipher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;

public final class DqCustomerNetworkRequest implements Request {

    // Constants
    private static final String TAG = "NetworkRequest";
    /**
     * Caps doInBackground at three calls to doIt, so a host that keeps closing the connection gets
     * at most two retries.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * HTTP status for an unauthorized request; it triggers the token-invalidated event and the
     * blanking of the server message below.
     */
    private static final int ERROR_INVALID_TOKEN = 401;
    private static final String EMPTY_MESSAGE = "\"message\":\"\"";
    /**
     * Matches a message key, optional spaces after the colon, and a quoted value; on a 401 the
     * first match is replaced by EMPTY_MESSAGE.
     */
    private static final String NON_EMPTY_MESSAGE_REGEXP = "\"message\": *\".*\"";

    /**
     * Zero means not loaded yet; init fills it once from resources and every request reads it as
     * the milliseconds passed to setReadTimeout.
     */
    private static int readTimeout = 0;

    // Variables
    private final String url;
    private final String urlAuthorization;
    /**
     * Shared JSON fallback body of the form {"message":"..."}, built once by init and returned
     * whenever a request yields an empty response.
     */
    private static String genericError = "";

    public DqCustomerNetworkRequest(String url) {
        this.url = url;
        this.urlAuthorization = null;
        init();
    }

    public DqCustomerNetworkRequest(String url, String login, String password) {
        this.url = url;
        // Base64 without line breaks over login:password, so login "a" and password "b" give the
        // header value "Basic YTpi".
        this.urlAuthorization = "Basic " + Base64.encodeToString((login + ":" + password).getBytes(), Base64.NO_WRAP);
        init();
    }

    // task
    private static class Task extends AsyncTask<DqCustomerNetworkRequest, Integer, String> {

        // Variables
        private final NetworkOperation operation;
        private final RequestCallback callback;
        /**
         * Starts true so the loop runs at least once; doIt sets it back to true only after an
         * EOFException and to false on any other outcome.
         */
        private boolean shouldRetry;

        // Constructors
        public Task(NetworkOperation operation, RequestCallback callback) {
            this.operation = operation;
            this.callback = callback;
            this.shouldRetry = true;
        }

        @Override
        protected String doInBackground(DqCustomerNetworkRequest... params) {
            DqCustomerNetworkRequest r = params[0];
            String response = "";

            // A down network is only logged here; the loop below then never runs and the generic
            // error is returned.
            if (!NetworkMgr.isUp()) {
                if (CoreSettings.debug()) {
                    Log.d(TAG, "Request to: " + r.url + " was canceled due to network being down");
                }
            }

            // Repeats only after the remote host closed the connection mid-request, for at most
            // MAX_ATTEMPTS attempts; any other outcome ends the loop after one pass.
            int attempts = 0;
            while (NetworkMgr.isUp() && shouldRetry && attempts++ < MAX_ATTEMPTS) {

                response = doIt(r);

                if (shouldRetry) {

                    Log.d(TAG, "retry request to: " + r.url);
                }
            }

            if (StringUtils.isEmpty(response)) {
                response = genericError;
            }

            return response;
        }

        /**
         * Makes one HTTPS attempt and returns the body of a 200 response, the error body of any
         * other status, or genericError when nothing was read; it also sets shouldRetry to tell
         * the loop whether to try again.
         */
        protected String doIt(DqCustomerNetworkRequest r) {
            HttpsURLConnection connection = null;
            String response = "";

            try {
                // Create a URL connection...
                final URL endPoint = getEndpointURL(r, operation);
                connection = NetCipher.getHttpsURLConnection(endPoint);

                // Send input data...
                final byte[] data = operation.getData();

                boolean isSingleOperation = false;
                if (operation instanceof DqNetworkOperation) {
                    isSingleOperation = ((DqNetworkOperation)operation).isLongOperation();
                }
                // Only a DqNetworkOperation whose isLongOperation returns true gets factor 2;
                // every other operation keeps factor 1.
                final int factor = isSingleOperation ? 2 : 1;

                Log.d(TAG, "isSingleOperation=" + isSingleOperation);

                // Log outgoing request...
                if (CoreSettings.debug()) {
                    if (operation.isHumanReadable() && data != null) {
                        Log.d(TAG, "Request to: " + r.url + ":\n" + new String(data));
                    } else {
                        Log.d(TAG, "Request to: " + r.url);
                    }
                }
                // With a readTimeout of 30000, a long operation waits up to 60000 ms for data and
                // any other up to 30000 ms; a value of 0 means no read timeout at all.
                connection.setReadTimeout(readTimeout * factor);

                // setup the connection...
                connection.setRequestMethod(operation.getRequestMethod());
                if (operation.getContentType() == null) {
                    // A null content type still sends the header, with an empty value.
                    connection.setRequestProperty("Content-Type", "");
                } else {
                    connection.setRequestProperty("Content-Type", operation.getContentType());
                }
                if (data != null && operation.getRequestMethod().equalsIgnoreCase("post")) {
                    // Content-Length is set for any POST with non-null data, while the body itself
                    // is written below only when it is non-empty.
                    connection.setRequestProperty("Content-Length", Integer.toString(data.length));
                }
                if (r.urlAuthorization != null) {
                    connection.setRequestProperty("Authorization", r.urlAuthorization);
                }
                connection.setRequestProperty("Host", endPoint.getHost());

                // Extra headers go last, so one with the same name replaces Content-Type,
                // Authorization or Host set above.
                if (operation.getExtraHeaders() != null) {
                    for (Map.Entry<String, String> entry : operation.getExtraHeaders().entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                connection.setDoInput(true);

                try {

                    if (data != null && data.length > 0 && operation.getRequestMethod().equalsIgnoreCase("post")) {
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        os.write(data);
                        os.close();
                    }

                    // get the response...
                    int responseCode;
                    // Some HttpURLConnection implementations throw IOException from
                    // getResponseCode on a 401; the second call is used to learn the status, and
                    // only a 401 continues while any other failure is rethrown to the outer
                    // handler.
                    try
                    {
                        responseCode = connection.getResponseCode();
                    } catch (IOException e) {
                        responseCode = connection.getResponseCode();
                        if (responseCode != ERROR_INVALID_TOKEN)
                        {
                            throw e;
                        }
                    }

                    if (responseCode == ERROR_INVALID_TOKEN) {

                        // Fired for every 401 before the body is read, so listeners hear of it
                        // even when the error body is empty.
                        EventBus.fire("event_token_invalidated");
                    }

                    // read the response...
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        response = readAll(connection.getInputStream());

                        // Log incoming response...
                        if (CoreSettings.debug()) {
                            Log.d(TAG, "Response:\n" + StringUtils.emptyIfNull(response));
                        }
                    } else {
                        final String msg = connection.getResponseMessage();
                        if(!StringUtils.isEmpty(msg)) {
                            Log.d(TAG, "Response Failure Message:\n" + msg);
                        }
                        Log.d(TAG, "Response Code: " + Integer.toString(responseCode));
                        // getErrorStream can return null, which readAll turns into an empty string
                        // and so into genericError below.
                        response = readAll(connection.getErrorStream());
                        if (!StringUtils.isEmpty(response)) {
                            Log.d(TAG, "Response Failure:\n" + response);

                            // clear the server message for a non-authenticated user
                            if (responseCode == ERROR_INVALID_TOKEN) {
                                // For example "message": "Unauthorized" becomes "message":"",
                                // leaving the rest of the JSON intact.
                                response = response.replaceFirst(NON_EMPTY_MESSAGE_REGEXP, EMPTY_MESSAGE);
                            }
                        } else {
                            response = genericError;
                        }
                    }

                    // Reached only when no EOFException occurred, so the loop stops after this
                    // attempt.
                    shouldRetry = false;

                } catch (EOFException e) {
                    // An early close by the remote host is the only failure that makes the loop
                    // call doIt again; this attempt itself returns genericError.
                    shouldRetry = true;
                    Log.d(TAG, "The remote host has closed the connection. Retrying the request...");
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                        // ignore
                    }
                }

            } catch (Exception e) {
                // Any other exception, including the IOException rethrown from getResponseCode,
                // ends the retry loop.
                shouldRetry = false;
                Log.e(TAG, "Internal Error While Sending Request", e);
                if(e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (StringUtils.isEmpty(response)) {
                response = genericError;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // A Task may be built without a callback, in which case the result is dropped.
            if (callback != null) {
                callback.execute(response);
            }
        }

        /**
         * Read the entire stream as a string...
         */
        private String readAll(InputStream is) {
            // Returns "" for a null stream, null after an encoding or I/O error, and "" after any
            // other exception; a non-null stream is closed in every case.
            String res = null;
            if (is != null) {
                try {
                    final StringWriter out = new StringWriter(1024);

                    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                    final char[] buffer = new char[1024];
                    int count;
                    int contentLength = 0;
                    // read returns -1 only at end of stream; zero-length reads are skipped, and
                    // contentLength counts characters, not bytes.
                    while ((count = reader.read(buffer, 0, buffer.length)) >= 0) {
                        if (count > 0) {
                            out.write(buffer, 0, count);
                            contentLength += count;
                        }
                    }
                    Log.d(TAG, "response size: " + contentLength);
                    res = out.toString();
                } catch(UnsupportedEncodingException ex){
                    Log.e(TAG, "Unsupported encoding:", ex);
                } catch (IOException ex1) {
                    Log.e(TAG, "IOException:", ex1);
                } catch (Exception e) {
                    Log.e(TAG, "Exception:", e);
                    res = "";
                } finally {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
                return res;
            }
            return "";
        }

        /**
         * A POST uses the URL as is; any other method appends the operation data, decoded as
         * UTF-8, as the query string, so data "a=1" gives url?a=1. Any failure is logged and null
         * is returned.
         */
        private URL getEndpointURL(DqCustomerNetworkRequest r, NetworkOperation operation) {

            URL u = null;
            try {
                if(operation.getRequestMethod().equalsIgnoreCase("post")) {
                    u = new URL(r.url);
                } else {
                    u = new URL(r.url + "?" + (new String(operation.getData(), "UTF-8")));
                }
            } catch (Exception e) {
                Log.e(TAG, "Internal Error While Creating EndPoint URL", e);
                if(e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
            }
            return u;
        }
    }

    /**
     * Runs the same retry loop on the caller's thread and returns the body with no callback; since
     * it does network I/O, Android forbids calling it on the main thread.
     */
    public String executeOnTheSameThread(NetworkOperation operation) {

        return new Task(operation, null).doInBackground(this);
    }

    /**
     * A null executor falls back to the AsyncTask default via execute(operation, callback).
     */
    public void execute(NetworkOperation operation, Executor executor, RequestCallback callback) {
        if (executor == null) {
            execute(operation, callback);
        } else {
            Task task = new Task(operation, callback);
            AsyncTaskHelper.execute(task, executor, this);
        }
    }

    @Override
    public void execute(NetworkOperation operation, RequestCallback callback) {
        Task task = new Task(operation, callback);
        // An AsyncTask instance can run only once, hence a fresh Task for every call.
        task.execute(this);
    }

    private void init() {
        // Loads the shared values only while they are still unset, so later instances reuse them.
        if (readTimeout == 0) {
            readTimeout = AppContextHolder.getAppContext().getResources().getInteger(R.integer.network_readTimeout);
        }

        if(StringUtils.isEmpty(genericError)) {
            genericError = "{\"message\":\"" + AppContextHolder.getAppContext().getResources().getString(R.string.networkRequest_genericError) + "\"}";
        }
    }
}
