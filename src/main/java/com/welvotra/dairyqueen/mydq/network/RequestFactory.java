/*
 * Builds DqCustomerNetworkRequest objects whose URL is the API host, the API path and the service
 * path joined with no separator added. The host and path are read from string resources on first
 * use, using the debug or release host depending on CoreSettings.debug().
 */
package com.welvotra.dairyqueen.mydq.network;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.core.CoreSettings;
import com.dradelio.libdroid.tools.StringUtils;

public enum RequestFactory
{
    INSTANCE;

    private String apiHost;
    private String apiPath;

    private static void init()
    {
        if (CoreSettings.debug())
        {
            INSTANCE.apiHost = AppContextHolder.getAppContext().getString(R.string.gateway_baseUrl_debug);
        }
        else
        {
            INSTANCE.apiHost = AppContextHolder.getAppContext().getString(R.string.gateway_baseUrl_release);
        }

        INSTANCE.apiPath = AppContextHolder.getAppContext().getString(R.string.gateway_apiPath);

    }

    public static DqCustomerNetworkRequest createRequest(String servicePath)
    {
        StringBuilder serviceEndpoint = new StringBuilder();

        if (StringUtils.isEmpty(INSTANCE.apiHost))
        {
            init();
        }

        serviceEndpoint.append(INSTANCE.apiHost);
        serviceEndpoint.append(INSTANCE.apiPath);
        serviceEndpoint.append(servicePath);

        DqCustomerNetworkRequest request = new DqCustomerNetworkRequest(serviceEndpoint.toString());
        return request;
    }
}
