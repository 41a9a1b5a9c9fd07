/*
 * Turns a JSON string into a Response subtype using a Gson instance built by GsonFactory on first
 * use and kept in a static field. It returns null when the input is null or empty or when Gson
 * throws, and in that case it logs the raw JSON and the exception message.
 */
package com.welvotra.dairyqueen.mydq.network;

import android.util.Log;

import com.google.gson.Gson;
import com.dradelio.libdroid.network.Response;
import com.dradelio.libdroid.tools.StringUtils;

public class MessagingPlatformV2ResponseParser
{
    private static final String TAG = "ResponseParser";
    private static Gson parser = null;

    public static <T extends Response> T parseResponse(String json, Class<T> type)
    {
        T response = null;

        if (parser == null)
        {
            parser = GsonFactory.create();
        }

        if (!StringUtils.isEmpty(json))
        {
            try
            {
                response = parser.fromJson(json, type);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Error parsing the server response.");
                Log.e(TAG, "Response: " + json);
                if (ex.getMessage() != null)
                {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }

        return response;
    }
}
