/*
 * Sends one HTTP request described by a NetworkOperation to a fixed URL, optionally with a Basic
 * Authorization header, and returns the response body as text. execute runs a private AsyncTask,
 * on AsyncTask's default executor or on a supplied one, and passes the text to a RequestCallback.
 * executeOnTheSameThread runs the same work on the caller's thread and returns the text. The task
 * tries again, up to three attempts in all, only when an attempt ends in an EOFException. It
 * yields an empty string when the network is down or the request fails with any other exception.
 * The read timeout is loaded once from app resources into a static field shared by every instance.
 */
package com.welvotra.dairyqueen.mydq.network;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.tools.AsyncTaskHelper;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.core.CoreSettings;
import com.dradelio.libdroid.network.NetworkMgr;
import com.dradelio.libdroid.network.NetworkOperation;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;
import com.dradelio.libdroid.tools.StringUtils;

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

// Uses Java native libraries to run the server request on a background thread.
public final class MessagingPlatformV2NetworkRequest implements Request
{
    private static final String TAG = "MessagingPlatformV2NetworkRequest";
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Shared by all instances; 0 means not loaded yet, so init reads the resource on the first
     * construction and skips it afterwards unless the resource itself is 0.
     */
    private static int readTimeout = 0;

    private final String url;
    /**
     * Full Authorization header value, or null when no header should be sent.
     */
    private final String urlAuthorization;

    public MessagingPlatformV2NetworkRequest(String url)
    {
        this.url = url;
        this.urlAuthorization = null;
        this.init();
    }

    public MessagingPlatformV2NetworkRequest(String url, String basicAuthenticationUserName, String basicAuthenticationPassword)
    {
        this.url = url;
        // The value is "Basic " plus the Base64 of "user:password" with no line breaks; for user
        // "a" and password "b" that is "Basic YTpi". getBytes uses the platform default charset.
        this.urlAuthorization = "Basic " + Base64.encodeToString(
                (basicAuthenticationUserName + ":" + basicAuthenticationPassword).getBytes(), Base64.NO_WRAP);
        this.init();
    }

    private void init()
    {
        if (readTimeout == 0)
        {
            Context ctx = AppContextHolder.getAppContext();
            Resources res = ctx.getResources();
            readTimeout = res.getInteger(R.integer.network_readTimeout);
        }

    }

    /**
     * Blocks the caller until all attempts finish; onPostExecute never runs here, so no callback
     * is involved.
     */
    public String executeOnTheSameThread(NetworkOperation operation)
    {
        Task task = new Task(operation, null);
        return task.doInBackground(this);
    }

    public void execute(NetworkOperation operation, Executor executor, RequestCallback callback)
    {
        // A null executor falls back to the two-argument execute, which uses AsyncTask's default
        // executor.
        if (executor == null)
        {
            this.execute(operation, callback);
        }
        else
        {
            Task task = new Task(operation, callback);
            AsyncTaskHelper.execute(task, executor, this);
        }
    }

    @Override
    public void execute(NetworkOperation operation, RequestCallback callback)
    {
        Task task = new Task(operation, callback);
        task.execute(this);
    }

    /**
     * One Task carries one request run; shouldRetry is the shared state through which doIt tells
     * the loop in doInBackground whether to try again.
     */
    private static class Task extends AsyncTask<MessagingPlatformV2NetworkRequest, Integer, String>
    {
        private final NetworkOperation operation;
        private final RequestCallback callback;
        private boolean shouldRetry;

        public Task(NetworkOperation operation, RequestCallback callback)
        {
            this.operation = operation;
            this.callback = callback;
            this.shouldRetry = true;
        }

        @Override
        protected String doInBackground(MessagingPlatformV2NetworkRequest... requests)
        {
            MessagingPlatformV2NetworkRequest request = requests[0];
            String response = "";

            // Only logs; the loop below checks the network itself, so nothing runs and the empty
            // string is returned.
            if (!NetworkMgr.isUp())
            {
                if (CoreSettings.debug())
                {
                    Log.d(TAG, "Request to: " + request.url + " was canceled due to network being down");
                }
            }

            // The loop repeats only while the network is up and the last attempt ended in an
            // EOFException, for at most MAX_ATTEMPTS attempts.
            int attempts = 0;
            while (NetworkMgr.isUp() && this.shouldRetry && attempts++ < MAX_ATTEMPTS)
            {
                response = this.doIt(request);

                if (this.shouldRetry)
                {
                    Log.d(TAG, "retry request to: " + request.url);
                }
            }
            // Result of the last attempt, or the empty string if no attempt ran.
            return response;
        }

        /**
         * Builds and sends one request and reads the body. It sets shouldRetry to false after any
         * finished exchange or any non-EOF exception, and to true after an EOFException.
         */
        protected String doIt(MessagingPlatformV2NetworkRequest request)
        {
            String response = "";

            HttpURLConnection connection = null;

            try
            {
                // May be null when building the URL fails; openConnection then throws and the
                // outer catch returns an empty string.
                URL endPoint = this.getEndpointURL(request, this.operation);

                connection = (HttpURLConnection) endPoint.openConnection();
                byte[] data = this.operation.getData();
                if (CoreSettings.debug())
                {
                    // For GET the data is already in the URL's query string, so only the endpoint
                    // is logged.
                    if (this.operation.isHumanReadable() && data != null)
                    {
                        if (this.operation.getRequestMethod().equalsIgnoreCase("get"))
                        {
                            Log.d(TAG, "Request to: " + endPoint);
                        }
                        else
                        {
                            Log.d(TAG, "Request to: " + endPoint + ":\n" + new String(data));
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Request to: " + endPoint);
                    }
                }

                // The value comes from the integer resource loaded in init; HttpURLConnection
                // treats it as milliseconds.
                connection.setReadTimeout(readTimeout);
                connection.setRequestMethod(this.operation.getRequestMethod());

                // A null content type still sends the header, but with an empty value.
                if (this.operation.getContentType() == null)
                {
                    connection.setRequestProperty("Content-Type", "");
                }
                else
                {
                    connection.setRequestProperty("Content-Type", this.operation.getContentType());
                }

                // Set for POST whenever data is non-null, even when it is empty; empty data gives
                // "Content-Length: 0" and no body is written below.
                if (data != null && this.operation.getRequestMethod().equalsIgnoreCase("post"))
                {
                    connection.setRequestProperty("Content-Length", Integer.toString(data.length));
                }

                if (request.urlAuthorization != null)
                {
                    connection.setRequestProperty("Authorization", request.urlAuthorization);
                }

                connection.setRequestProperty("Host", endPoint.getHost());

                // These are applied after the defaults above, and setRequestProperty replaces a
                // value already set for the same name. A header here therefore overrides
                // Content-Type, Authorization or Host.
                if (this.operation.getExtraHeaders() != null)
                {
                    for (Map.Entry<String, String> entry : this.operation.getExtraHeaders().entrySet())
                    {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                connection.setDoInput(true);
                // This inner try catches only EOFException; any other exception reaches the outer
                // catch and ends the retries.
                try
                {

                    if (data != null && data.length > 0 && this.operation.getRequestMethod().equalsIgnoreCase("post"))
                    {
                        // Must come before getOutputStream, which otherwise throws a
                        // ProtocolException.
                        connection.setDoOutput(true);

                        OutputStream outputStream = connection.getOutputStream();
                        outputStream.write(data);
                        outputStream.close();
                    }

                    int responseCode = 0;
                    try
                    {
                        responseCode = connection.getResponseCode();
                    }
                    catch (IOException ex)
                    {
                        // A second attempt may succeed where the first one threw
                        responseCode = connection.getResponseCode();
                    }

                    // Only 200 counts as success; any other code, including other 2xx codes, reads
                    // the error stream instead. When getErrorStream returns null, readAll gives an
                    // empty string.
                    if (responseCode == 200)
                    {
                        response = this.readAll(connection.getInputStream());
                        if (CoreSettings.debug())
                        {
                            Log.d(TAG, "Response:\n" + StringUtils.emptyIfNull(response));
                        }
                    }
                    else
                    {
                        String msg = connection.getResponseMessage();
                        if (!StringUtils.isEmpty(msg))
                        {
                            Log.d(TAG, "Response Failure Message:\n" + StringUtils.emptyIfNull(msg));
                        }

                        Log.d(TAG, "Response Code: " + Integer.toString(responseCode));

                        response = this.readAll(connection.getErrorStream());
                    }
                    // Any finished exchange, successful or not, stops the retry loop.
                    this.shouldRetry = false;
                    connection.disconnect();
                    return response;
                }
                catch (EOFException ex)
                {
                    // Sometimes Android will throw this exception because the host (remote server)
                    // closes the connection. In this case we can retry and it may work
                    this.shouldRetry = true;
                    Log.d(TAG, "The remote host has closed the connection. Retrying the request...");
                }
            }
            catch (Exception ex)
            {
                // A failure other than EOF is not retried.
                this.shouldRetry = false;
                Log.e(TAG, "Internal Error While Sending Request", ex);

                if (ex.getMessage() != null)
                {
                    Log.e(TAG, ex.getMessage());
                }
                return response;
            }

            // Reached only after an EOFException, so the connection is already open; errors while
            // disconnecting are ignored.
            try
            {
                connection.disconnect();
            }
            catch (Exception ex)
            {
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            if (this.callback != null)
            {
                this.callback.execute(response);
            }
        }


        /**
         * Decodes the whole stream as UTF-8 in 1024-char chunks and closes the stream in finally.
         * It returns an empty string for a null stream or a read error. An unexpected exception
         * leaves ret null, which also turns into an empty string.
         */
        private String readAll(InputStream inputStream)
        {

            String ret = null;
            if (inputStream != null)
            {
                try
                {
                    StringWriter writer = new StringWriter(1024);
                    InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

                    char[] buffer = new char[1024];
                    int count = 0;
                    int size = 0;

                    // read returns -1 at end of stream; chunks of zero length are skipped.
                    while ((count = reader.read(buffer, 0, buffer.length)) >= 0)
                    {
                        if (count > 0)
                        {
                            writer.write(buffer, 0, count);
                            size += count;
                        }
                    }

                    Log.d(TAG, "response size: " + size);

                    ret = writer.toString();
                }
                catch (UnsupportedEncodingException ex)
                {
                    Log.e(TAG, "Unsupported encoding:", ex);
                    return "";
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "IOException:", ex);
                    return "";
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Exception:", ex);
                }
                finally
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }

            if (ret == null)
            {
                // This will force the response parser to return a failure
                ret = "";
            }
            return ret;
        }

        private URL getEndpointURL(MessagingPlatformV2NetworkRequest request, NetworkOperation operation)
        {
            URL endPoint = null;
            try
            {
                if (operation.getRequestMethod().equalsIgnoreCase("post"))
                {
                    endPoint = new URL(request.url);
                }
                else
                {
                    endPoint = new URL(request.url + "?" + new String(operation.getData(), "UTF-8"));
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Internal Error While Creating EndPoint URL", ex);

                if (ex.getMessage() != null)
                {
                    Log.e(TAG, ex.getMessage());
                }
            }

            return endPoint;
        }

    }
}
