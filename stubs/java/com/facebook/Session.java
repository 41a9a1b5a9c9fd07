/*
 * Stand-in for the Facebook SDK 3 (its published AAR needs support-v4 builds no registry serves; sign-in is a service not rebuilt). A plain stand-in: opening signs in, with no login screen, as the profile that
 * the Java system property facebook.profile names (a properties file with first_name, last_name,
 * email, birthday as MM/dd/yyyy, id and picture, a URL). With no such file the session closes.
 * The one StatusCallback call, with the final state, comes on the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/** A sign-in to the profile set on this machine. */
public class Session {

    /** The system property that names the signed-in profile's file. */
    public static final String PROFILE_PROPERTY = "facebook.profile";

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    /** The signed-in profile; null unless open. */
    private Properties profile;

    /** Told of the session's state after opening. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** What opening asks for and whom it tells. */
    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        /** The profile file grants every field, so the permissions asked for change nothing. */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /** Makes sessions. */
    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    Properties getProfile() {
        return profile;
    }

    /** Signs in as the profile set on this machine, then calls the request's callback once. */
    public void openForRead(final OpenRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                String file = System.getProperty(PROFILE_PROPERTY);
                if (file == null) {
                    error = new IllegalStateException("No profile: set -D" + PROFILE_PROPERTY + "=<file>");
                } else {
                    try (InputStream in = new FileInputStream(file)) {
                        Properties loaded = new Properties();
                        loaded.load(in);
                        profile = loaded;
                    } catch (IOException e) {
                        error = e;
                    }
                }
                state = error == null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
                if (request.callback != null) {
                    request.callback.call(Session.this, state, error);
                }
            }
        });
    }

    /** No login screen is started, so there is no result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        profile = null;
        state = SessionState.CLOSED;
    }
}
