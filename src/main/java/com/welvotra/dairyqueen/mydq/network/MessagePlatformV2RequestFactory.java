/*
 * Builds messaging requests by joining a host chosen by the debug setting with the caller's
 * service path and wrapping the result in a MessagingPlatformV2NetworkRequest. The host comes from
 * app resources on first use and is kept on the single enum instance.
 */
package com.welvotra.dairyqueen.mydq.network;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.core.CoreSettings;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.tools.StringUtils;

public enum MessagePlatformV2RequestFactory {

    INSTANCE;

    private String apiHost;

    private static void init() {
        if (CoreSettings.debug()) {
            INSTANCE.apiHost = AppContextHolder.getAppContext().getString(R.string.messaging_v2_endPoint_debug);
        } else {
            INSTANCE.apiHost = AppContextHolder.getAppContext().getString(R.string.messaging_v2_endPoint_release);
        }
    }

    public static Request createRequest(String serviceUrl) {

        StringBuilder sb = new StringBuilder();
        // An empty host means init has not run yet, so the resource lookup normally happens only
        // once.
        if (StringUtils.isEmpty(INSTANCE.apiHost)) {
            init();
        }
        sb.append(INSTANCE.apiHost);
        sb.append(serviceUrl);

        return new MessagingPlatformV2NetworkRequest(sb.toString());
    }
}
