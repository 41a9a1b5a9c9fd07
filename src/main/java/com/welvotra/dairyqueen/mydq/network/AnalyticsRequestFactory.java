/*
 * Builds analytics requests by joining a base host, a fixed API path and the caller's service path
 * into one URL, then wrapping that URL in a DqCustomerNetworkRequest. The debug setting chooses
 * the host. The host and path are read from app resources on first use and kept on the single enum
 * instance, so later calls only concatenate strings.
 */
package com.welvotra.dairyqueen.mydq.network;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.core.CoreSettings;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.tools.StringUtils;

public enum AnalyticsRequestFactory {

    INSTANCE;

    private String apiHost;
    private String apiPath;

    private static void init() {
        if (CoreSettings.debug()) {
            INSTANCE.apiHost = AppContextHolder.getAppContext().getString(R.string.analytics_baseUrl_debug);
        } else {
            INSTANCE.apiHost = AppContextHolder.getAppContext().getString(R.string.analytics_baseUrl_release);
        }
        INSTANCE.apiPath = AppContextHolder.getAppContext().getString(R.string.analytics_apiPath);
    }

    public static Request createRequest(String serviceUrl) {

        StringBuilder sb = new StringBuilder();
        // An empty host means init has not filled the fields yet, so the resource lookups normally
        // run once; later calls reuse the stored host and path.
        if (StringUtils.isEmpty(INSTANCE.apiHost)) {
            init();
        }
        sb.append(INSTANCE.apiHost);
        sb.append(INSTANCE.apiPath);
        sb.append(serviceUrl);

        return new DqCustomerNetworkRequest(sb.toString());
    }
}
