package com.welvotra.dairyqueen.mydq.datastore.facade;

import com.welvotra.dairyqueen.mydq.datastore.DataStoreHolder;
import com.welvotra.dairyqueen.mydq.model.message.User;

import java.util.List;

/**
 * Facade for accessing message users
 * <p/>
 */
public class MessageUserDatastoreFacade {

    private static final String TAG = MessageUserDatastoreFacade.class.getSimpleName();

    /**
     * Clear data store
     */
    public static void clear() {
        // Each method here fetches the data store on every call and delegates to MessageUserEntity
        // without checking its arguments.
        DataStoreHolder.getDataStore().MessageUserEntity.clear();
    }

    /**
     * Update
     *
     * @param user user
     */
    public static void update(User user) {
        DataStoreHolder.getDataStore().MessageUserEntity.update(user);
    }

    /**
     * Remove user
     *
     * @param user user
     */
    public static void remove(User user) {
        DataStoreHolder.getDataStore().MessageUserEntity.remove(user);
    }

    /**
     * Get user
     *
     * @param id ID
     * @return user
     */
    public static User get(Integer id) {
        return DataStoreHolder.getDataStore().MessageUserEntity.get(id);
    }

    /**
     * Get user by old ID
     *
     * @param oldId old ID
     * @return user
     */
    public static User getByOldId(String oldId) {
        // The lookup uses the old ID string instead of the integer ID taken by get.
        return DataStoreHolder.getDataStore().MessageUserEntity.getByOldId(oldId);
    }

    /**
     * Get user by person ID
     *
     * @param personId person ID
     * @return user
     */
    public static User getByPersonId(Long personId) {
        // The lookup uses the person ID, a separate key from both the user ID and the old ID.
        return DataStoreHolder.getDataStore().MessageUserEntity.getByPersonId(personId);
    }

    /**
     * Get users
     *
     * @return user list
     */
    public static List<User> list() {
        return DataStoreHolder.getDataStore().MessageUserEntity.list();
    }
}
