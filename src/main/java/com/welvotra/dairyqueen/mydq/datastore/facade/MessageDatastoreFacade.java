package com.welvotra.dairyqueen.mydq.datastore.facade;

import com.welvotra.dairyqueen.mydq.datastore.DataStoreHolder;
import com.welvotra.dairyqueen.mydq.model.message.Message;

import java.util.List;

/**
 * Facade for accessing messages
 * <p/>
 */
public class MessageDatastoreFacade {

    private static final String TAG = MessageDatastoreFacade.class.getSimpleName();

    /**
     * Clear data store
     */
    public static void clear() {
        // Each method here looks up the data store on every call and passes its arguments straight
        // to MessageEntity, with no checks of its own.
        DataStoreHolder.getDataStore().MessageEntity.clear();
    }

    /**
     * Update
     *
     * @param message message
     */
    public static void update(Message message) {
        DataStoreHolder.getDataStore().MessageEntity.update(message);
    }

    /**
     * Remove message
     *
     * @param message message
     */
    public static void remove(Message message) {
        DataStoreHolder.getDataStore().MessageEntity.remove(message);
    }

    /**
     * Remove all messages for user
     *
     * @param userId user ID
     */
    public static void removeAll(long userId) {
        // Acts on every message of the given user, not on a single message.
        DataStoreHolder.getDataStore().MessageEntity.removeAll(userId);
    }

    /**
     * Get last message for user
     *
     * @param userId user ID
     * @return message
     */
    public static Message getLast(long userId) {
        return DataStoreHolder.getDataStore().MessageEntity.getLast(userId);
    }

    /**
     * Mark message as read
     *
     * @param message message
     */
    public static void markAsRead(Message message) {
        DataStoreHolder.getDataStore().MessageEntity.markAsRead(message);
    }

    /**
     * Mark all messages as read for user
     *
     * @param userId user ID
     */
    public static void markAllAsRead(long userId) {
        // Applies to every message of the given user, unlike markAsRead, which takes one message.
        DataStoreHolder.getDataStore().MessageEntity.markAllAsRead(userId);
    }

    /**
     * Get message
     *
     * @param id ID
     * @return message
     */
    public static Message get(Integer id) {
        return DataStoreHolder.getDataStore().MessageEntity.get(id);
    }

    /**
     * Get user messages
     *
     * @param userId user ID
     * @param limit max number of messages to return
     * @return message list
     */
    public static List<Message> list(long userId, int limit) {
        // limit caps how many messages are returned and is passed on unchanged.
        return DataStoreHolder.getDataStore().MessageEntity.list(userId, limit);
    }
}
