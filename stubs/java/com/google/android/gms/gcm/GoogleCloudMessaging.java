/*
 * Stand-in for Google Play Services' GoogleCloudMessaging (Play Services is not served by any
 * registry usable from this build). The messaging service itself can't be had: registration gives
 * an id made on the device and kept in its preferences until unregister, and messages are the
 * broadcasts that arrive on the device (com.google.android.c2dm.intent.RECEIVE).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/** Registers the install for push messages and tells the type of a received message. */
public class GoogleCloudMessaging {

    /** A message sent to the device. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** A report that an upstream message failed. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFERENCES = "google_cloud_messaging";
    private static final String REGISTRATION_ID = "registration_id";

    private final SharedPreferences preferences;

    private GoogleCloudMessaging(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Gives this install's registration id, making one on the first call after install or unregister. */
    public synchronized String register(String... senderIds) throws IOException {
        String registrationId = preferences.getString(REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(REGISTRATION_ID, registrationId).commit();
        }
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        preferences.edit().remove(REGISTRATION_ID).commit();
    }

    /** The intent's "message_type" extra; a plain message carries none. */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
