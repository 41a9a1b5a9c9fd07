/*
 * Reads the current row of a messageUser cursor by column position and copies it into a User with
 * createEntity. Because it only views the cursor, it must be read before the cursor moves or
 * closes.
 */
package com.welvotra.dairyqueen.mydq.datastore.entity;

import android.database.Cursor;

import com.welvotra.dairyqueen.mydq.model.message.User;

public class MessageUserProxy {
    private final Cursor cursor;

    public MessageUserProxy(Cursor cursor) {
        this.cursor = cursor;
    }

    public Long getId() {
        return cursor.getLong(0);
    }

    public Long getPersonId() {
        // personId and lastPollAt are checked for NULL first, so a missing value stays null
        // instead of whatever getLong yields for NULL.
        return cursor.isNull(1) ? null : cursor.getLong(1);
    }

    public String getOldId() {
        return cursor.getString(2);
    }

    //getting time value from `long`
    public Long getLastPollAt() {
        return cursor.isNull(3) ? null : cursor.getLong(3);
    }

    public User createEntity() {
        final User model = new User();
        model.setId(getId());
        model.setOldId(getOldId());
        model.setPersonId(getPersonId());
        model.setLastPollAt(getLastPollAt());

        return model;
    }
}
