/*
 * Describes a form-encoded request through factory methods for GET, POST, DELETE and PUT.
 * Arguments are encoded once by UrlDataEncoder into a string, and no arguments give empty data.
 * The content type is always form-urlencoded UTF-8 and the data always counts as human readable.
 * The long-operation flag uses the explicit value when one is given; otherwise it is true only
 * when the arguments contain "requestId". Extra headers are the only mutable state and are null
 * until setExtraHeaders is called.
 */
package com.welvotra.dairyqueen.mydq.network;

import com.dradelio.libdroid.tools.UrlDataEncoder;

import java.util.Map;

public class SimpleNetworkOperation implements DqNetworkOperation
{
    private Map<String, String> extraHeaders;

    private final String data;
    private final String method;
    private final boolean longOperation;

    public static SimpleNetworkOperation get()
    {
        return new SimpleNetworkOperation(null, "GET", null);
    }

    public static SimpleNetworkOperation get(Map<String, String> args)
    {
        return new SimpleNetworkOperation(args, "GET", null);
    }

    public static SimpleNetworkOperation post(Map<String, String> args)
    {
        return new SimpleNetworkOperation(args, "POST", null);
    }


    public static SimpleNetworkOperation post(Map<String, String> args, boolean longOperation)
    {
        return new SimpleNetworkOperation(args, "POST", longOperation);
    }

    public static SimpleNetworkOperation delete()
    {
        return new SimpleNetworkOperation(null, "DELETE", null);
    }

    public static SimpleNetworkOperation put()
    {
        return new SimpleNetworkOperation(null, "PUT", null);
    }

    /**
     * A null longOperation means "derive it"; only the POST overload with a boolean passes an
     * explicit value.
     */
    protected SimpleNetworkOperation(Map<String, String> args, String method, Boolean longOperation)
    {
        if (args == null)
        {
            this.data = "";
            // With no arguments and no explicit flag, the operation is not long.
            this.longOperation = (longOperation != null ? longOperation : false);
        }
        else
        {
            this.data = UrlDataEncoder.encodeData(args);
            if (longOperation == null)
            {
                // For example, post with {"requestId":"7"} is long, while post with {"name":"a"}
                // is not.
                this.longOperation = args.containsKey("requestId");
            }
            else
            {
                this.longOperation = longOperation;
            }
        }

        this.method = method;

    }

    @Override
    public byte[] getData()
    {
        byte[] result;
        try
        {
            // Each call returns a new array; the default-charset fallback runs only if UTF-8
            // encoding throws.
            result = this.data.getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            result = this.data.getBytes();
        }

        return result;
    }

    @Override
    public boolean isLongOperation()
    {
        return this.longOperation;
    }

    @Override
    public String getContentType()
    {
        return "application/x-www-form-urlencoded; charset=utf-8";
    }

    @Override
    public Map<String, String> getExtraHeaders()
    {
        return this.extraHeaders;
    }

    public void setExtraHeaders(Map<String, String> extraHeaders)
    {
        this.extraHeaders = extraHeaders;
    }

    @Override
    public boolean isHumanReadable()
    {
        return true;
    }

    @Override
    public String getRequestMethod()
    {
        return this.method;
    }

}
