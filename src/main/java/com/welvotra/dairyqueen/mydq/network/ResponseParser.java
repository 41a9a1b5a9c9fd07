/*
 * Turns JSON into a GatewayResponse subtype using a Gson built by GsonFactory on first use. Unlike
 * a plain parse, it falls back to a fresh instance with status Failure when the input is empty or
 * parsing fails. It returns null only when that instance cannot be created.
 */
package com.welvotra.dairyqueen.mydq.network;

import android.util.Log;

import com.google.gson.Gson;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.dradelio.libdroid.tools.StringUtils;

public class ResponseParser
{
    private static final String TAG = "ResponseParser";
    private static Gson parser = null;

    public static <T extends GatewayResponse> T parseResponse(String json, Class<T> type)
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
                if (ex.getMessage() != null)
                {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }

        // This also covers JSON that Gson maps to null, such as the literal "null".
        if (response == null)
        {
            try
            {
                // Needs an accessible no-argument constructor; if that is missing, the error is
                // logged and null is returned.
                response = type.newInstance();
                response.setStatus(GatewayResponse.ResponseStatus.Failure);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Could not instantiate response object.");
                if (ex.getMessage() != null)
                {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }

        return response;
    }
}
