/*
 * Stand-in for the Koupon SDK (not served by any registry; an ad and coupon service, not rebuilt): identities are made on the device, and events are accepted for a consumer
 * once an identity is set.
 */
package com.kouponmedia.kouponsdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.UUID;

/** The coupon service's client. */
public class Koupon {

    private static final String CONSUMER_IDENTITY = "consumer_identity";

    /** The consumer that events are reported for. */
    public static String consumerId;

    public Koupon(Context context) {
    }

    /** Answers with a new consumer identity under "consumer_identity". */
    public KMRequest createConsumerIdentity(JSONObject consumerData, JSONObject options) {
        return new KMRequest(result -> {
            result.put(CONSUMER_IDENTITY, UUID.randomUUID().toString());
            return true;
        });
    }

    /** Accepts the event for the current consumer; fails while no consumer identity is set. */
    public KMRequest reportAppEvent(final String event, final JSONObject data) {
        return new KMRequest(result -> {
            if (consumerId == null) {
                result.put("error", "no consumer identity");
                return false;
            }
            result.put("event", event).put(CONSUMER_IDENTITY, consumerId).put("data", data);
            return true;
        });
    }
}
