/*
 * Finds or creates the messaging User record tied to the logged-in person and sets where its
 * message polling starts. initReceiver first looks up a stored user by person id. When none is
 * found, it asks the server for the person's old messaging user id and reuses a stored user with
 * that old id. Otherwise it creates a new one. Either way the user is saved and handed to the
 * callback. Poll start times are epoch milliseconds derived from the two gap constants.
 */
package com.welvotra.dairyqueen.mydq.tools.message;

import android.util.Log;

import com.welvotra.dairyqueen.mydq.datastore.facade.MessageDatastoreFacade;
import com.welvotra.dairyqueen.mydq.datastore.facade.MessageUserDatastoreFacade;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.model.message.Message;
import com.welvotra.dairyqueen.mydq.model.message.User;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.StringDataResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.RetailMessagingFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Date;

public class MessageTools {

    private static final String TAG = MessageTools.class.getSimpleName();

    /**
     * Ten minutes in milliseconds (600000), added after the last received message when an old user
     * is reused.
     */
    private static final int FIRST_POLL_READ_MESSAGES_GAP = 10 * 60 * 1000;
    /**
     * One hour in milliseconds (3600000), subtracted from now when there is no message history.
     */
    private static final int NEW_USER_POLL_GAP = 60 * 60 * 1000;

    /**
     * Returns true when no user is stored for the current person; in that case the callback runs
     * later, after the server reply, not before this method returns. A user that is found goes to
     * the callback synchronously.
     */
    public static boolean initReceiver(final Callback<User> callback) {
        Log.d(TAG, "try to find old user: " + (UserSettings.getUser() != null ? UserSettings.getUser().getId() : null));
        boolean newUser;
        User receiveUser = MessageUserDatastoreFacade.getByPersonId(getCurrentUserPersonId());
        if (receiveUser != null) {
            Log.d(TAG, "user exists");
            if (callback != null) {
                callback.onResult(receiveUser);
            }
            newUser = false;
        } else {
            Log.d(TAG, "user not found");
            newUser = true;
            initWithOldUserId(callback);
        }
        return newUser;
    }

    private static void initWithOldUserId(final Callback<User> callback) {
        getOldMessagingPlatformUserId(new Callback<String>() {
            @Override
            public void onResult(final String oldUserId) {
                User receiveUser = null;
                final Long personId = getCurrentUserPersonId();

                Log.d(TAG, "oldUserId: " + oldUserId);

                // A null or empty old id skips the lookup and falls through to creating a new
                // user.
                if (!StringUtils.isEmpty(oldUserId)) {
                    receiveUser = MessageUserDatastoreFacade.getByOldId(oldUserId);
                }
                if (receiveUser != null) {
                    Message lastMessage = MessageDatastoreFacade.getLast(receiveUser.getId());
                    receiveUser.setPersonId(personId);

                    Log.d(TAG, "set user personId" + personId);

                    // Polling resumes ten minutes after the last received message, e.g. a message
                    // received at 1,000,000 ms gives 1,600,000; with no messages it starts at now
                    // minus one hour.
                    receiveUser.setLastPollAt(getLastPollAtForOldUser(lastMessage != null ? lastMessage
                            .getReceived() : null));

                    Log.d(TAG, "set last poll: " + receiveUser.getLastPollAt());

                    MessageUserDatastoreFacade.update(receiveUser);
                    if (callback != null) {
                        callback.onResult(receiveUser);
                    }
                    Log.d(TAG, "found old user:" + receiveUser.getId());
                } else {
                    receiveUser = new User();
                    Log.d(TAG, "create new user personId" + personId);

                    receiveUser.setOldId(null);
                    receiveUser.setPersonId(personId);

                    receiveUser.setLastPollAt(getLastPollAtForNewUser());
                    Log.d(TAG, "set last poll for new user: " + receiveUser.getLastPollAt());

                    MessageUserDatastoreFacade.update(receiveUser);
                    if (callback != null) {
                        callback.onResult(receiveUser);
                    }
                    Log.d(TAG, "create user:" + receiveUser.getId());
                }
            }
        });
    }

    /**
     * When the response arrives, the caller's callback gets the returned value, or null if the
     * reply or its data is missing.
     */
    private static void getOldMessagingPlatformUserId(final Callback<String> callback) {
        RetailMessagingFacade.getOldUserId(UserSettings.getToken(), UserSettings.getLogin(),
                new DqOperationCallback<StringDataResponse>() {
                    @Override
                    protected void onResponse(StringDataResponse response) {
                        if (response != null && response.getData() != null) {
                            callback.onResult(response.getData().getValue());
                        } else {
                            callback.onResult(null);
                        }
                    }
                });
    }

    /**
     * Returns null when not logged in, when no gateway user is stored, or when the user's id is
     * not a decimal long; e.g. "42" gives 42.
     */
    public static Long getCurrentUserPersonId() {
        Long personId = null;
        if (UserSettings.isLoggedIn() && UserSettings.getUser() != null) {
            try {
                personId = Long.parseLong(UserSettings.getUser().getId());
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return personId;
    }

    private static Long getLastPollAtForNewUser() {
        return System.currentTimeMillis() - NEW_USER_POLL_GAP;
    }

    private static Long getLastPollAtForOldUser(Date lastMessageReceiveAt) {
        return lastMessageReceiveAt != null ? lastMessageReceiveAt.getTime() + FIRST_POLL_READ_MESSAGES_GAP : System
                .currentTimeMillis() - NEW_USER_POLL_GAP;
    }
}
