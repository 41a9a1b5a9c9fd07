/*
 * Gives field access to the current row of a message cursor, reading columns by their position in
 * MessageEntityHandler's column list. It holds no copy of the data, so its values change as the
 * cursor moves; createEntity snapshots the row into a detached Message.
 */
package com.welvotra.dairyqueen.mydq.datastore.entity;

import android.database.Cursor;

import com.welvotra.dairyqueen.mydq.model.message.Message;

import java.util.Date;

public class MessageProxy {
    private final Cursor cursor;

    public MessageProxy(Cursor cursor) {
        this.cursor = cursor;
    }

    public Long getId() {
        return cursor.getLong(0);
    }

    public Long getUserId() {
        return cursor.getLong(1);
    }

    public String getMessageId() {
        return cursor.getString(2);
    }

    public Date getReceived() {
        // A NULL received column maps to null rather than to the epoch.
        return cursor.isNull(3)
                ? null
                : new Date(cursor.getLong(3));
    }

    public String getText() {
        return cursor.getString(4);
    }

    public String getAttachment() {
        return cursor.getString(5);
    }

    public Boolean isUnread() {
        // A NULL unread column counts as unread, matching the default of 1 used when saving. Any
        // positive value is unread.
        return cursor.isNull(6)
                ? true
                : cursor.getInt(6) > 0;
    }

    public Message createEntity() {
        final Message model = new Message();
        model.setId(getId());
        model.setUserId(getUserId());
        model.setMessageId(getMessageId());
        model.setText(getText());
        model.setAttachment(getAttachment());
        model.setReceived(getReceived());
        model.setUnread(isUnread());

        return model;
    }
}
