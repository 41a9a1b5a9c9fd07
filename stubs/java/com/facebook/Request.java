/*
 * Stand-in for the Facebook SDK 3 (its published AAR needs support-v4 builds no registry serves; sign-in is a service not rebuilt): a Graph request for the signed-in user, answered from the session's profile
 * with the fields the "fields" parameter names (id alone without it). The picture field is
 * {"data": {"url", "is_silhouette"}}, a silhouette when the profile has no picture.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;

/** A request for the signed-in user's fields. */
public class Request {

    private static final String PICTURE = "picture";

    /** Told the user, or null when the request failed. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;
    private Bundle parameters = new Bundle();

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main looper: the user for an open session, null for any other. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Properties profile = session.getProfile();
                callback.onCompleted(profile == null ? null : new GraphUser(me(profile)), new Response());
            }
        });
    }

    private JSONObject me(Properties profile) {
        JSONObject me = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id").split(",")) {
                // A field may carry modifiers, as in picture.type(normal).
                String name = field.trim().split("\\.")[0];
                String value = profile.getProperty(name);
                if (name.equals(PICTURE)) {
                    JSONObject data = new JSONObject().put("is_silhouette", value == null).putOpt("url", value);
                    me.put(PICTURE, new JSONObject().put("data", data));
                } else if (value != null) {
                    me.put(name, value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
