/*
 * Stand-in for the Koupon SDK (not served by any registry; an ad and coupon service, not rebuilt): a request that answers on the main looper, with a JSON object for success or
 * for failure, never null.
 */
package com.kouponmedia.kouponsdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** A request to the coupon service. */
public class KMRequest {

    /** Told the result of a request: exactly one of the two is called. */
    public interface AsyncTaskListener {
        void onSuccess(JSONObject result);

        void onFailure(JSONObject result);
    }

    /** Fills in the result and tells whether the request succeeded. */
    interface Answer {
        boolean fill(JSONObject result) throws JSONException;
    }

    private final Answer answer;

    KMRequest(Answer answer) {
        this.answer = answer;
    }

    public void sendRequestAsync(final AsyncTaskListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                boolean success;
                try {
                    success = answer.fill(result);
                } catch (JSONException e) {
                    result = new JSONObject();
                    success = false;
                }
                if (success) {
                    listener.onSuccess(result);
                } else {
                    listener.onFailure(result);
                }
            }
        });
    }
}
