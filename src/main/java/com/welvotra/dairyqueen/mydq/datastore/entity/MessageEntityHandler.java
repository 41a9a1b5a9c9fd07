/*
 * Reads and writes rows of the message table for a user, mapping between Message objects and
 * columns. Queries hand each row to an OnItemFetchCallback through a MessageProxy that reads the
 * cursor's current position; the list overload without a callback turns each row into a Message.
 * Writes run inside a transaction finished by DbUtils. Saving uses replace, so a Message with an
 * id overwrites that row, and one without an id is given the new row id.
 */
package com.welvotra.dairyqueen.mydq.datastore.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvotra.dairyqueen.mydq.datastore.OnItemFetchCallback;
import com.welvotra.dairyqueen.mydq.model.message.Message;
import com.dradelio.libdroid.tools.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageEntityHandler {
    private static final String TAG = MessageEntityHandler.class.getSimpleName();

    private static final String TABLE_NAME = "message";

    /**
     * MessageProxy reads these columns by position, from 0 for id up to 6 for unread, so
     * reordering them here breaks it.
     */
    private static final String[] COLUMNS = new String[]{
            "id", "userId", "messageId", "received", "text", "attachment", "unread"
    };

    private final SQLiteOpenHelper helper;

    public MessageEntityHandler(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public void clear() {
        final SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, null, null);
            // Success is marked only after delete returns, so a delete that throws is never marked
            // successful.
            db.setTransactionSuccessful();
        } finally {
            DbUtils.endTransaction(db);
        }
    }

    /**
     * Collects up to limit messages for the user, newest first. A limit of zero or less means all
     * of them.
     */
    public List<Message> list(long userId, int limit) {
        final List<Message> list = new ArrayList<Message>();

        // Each row is turned into its own Message at once, because the proxy only views the
        // cursor's current row.
        OnItemFetchCallback<MessageProxy> onItemFetchCallback = new OnItemFetchCallback<MessageProxy>() {
            @Override
            public void onFetch(MessageProxy messageProxy) {
                list.add(messageProxy.createEntity());
            }
        };
        list(userId, limit, onItemFetchCallback);

        return list;
    }

    public void list(long userId, int limit, OnItemFetchCallback<MessageProxy> onItemFetchCallback) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query(
                TABLE_NAME,
                COLUMNS,
                "userId = ?",
                new String[]{
                        Long.toString(userId)
                },
                null,
                null,
                "received DESC");

        if (cursor.moveToFirst()) {
            // A single proxy serves every row and reads whichever row the cursor is on, so a
            // callback must copy what it needs before it returns.
            final MessageProxy proxy = new MessageProxy(cursor);

            // With five rows, a limit of 2 delivers the two newest and a limit of 0 delivers all
            // five.
            for (int i = 0; !cursor.isAfterLast() && (i < limit || limit <= 0); i++) {
                onItemFetchCallback.onFetch(proxy);

                cursor.moveToNext();
            }
        }

        // Once the wanted rows have been delivered the cursor is closed, and a proxy kept past
        // this point can no longer be read.
        cursor.close();
    }

    public void removeAll(long userId) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME,
                    "userId = ?",
                    new String[]{
                            Long.toString(userId)
                    });
            db.setTransactionSuccessful();
        } finally {
            DbUtils.endTransaction(db);
        }
    }

    public int markAllAsRead(long userId) {

        ContentValues values = new ContentValues();
        final SQLiteDatabase db = helper.getWritableDatabase();
        // Unread is stored as an integer: 0 for read, 1 for unread.
        values.put("unread", 0);

        int cnt = 0;
        db.beginTransaction();
        try {
            // Returns the number of rows changed, for example 3 when the user has three messages,
            // whether or not they were already read.
            cnt = db.update(
                    TABLE_NAME,
                    values,
                    "userId=?",
                    new String[]{
                            Long.toString(userId)
                    });
            db.setTransactionSuccessful();
        } finally {
            DbUtils.endTransaction(db);
        }

        return cnt;

    }

    public void markAsRead(Message message) {
        if (message != null) {

            // The flag also changes on the passed object, and the whole message is then rewritten
            // through update.
            message.setUnread(false);

            update(message);
        }
    }


    public Message getLast(final Long userId) {
        Message message = null;

        final SQLiteDatabase db = helper.getReadableDatabase();
        // Rows come newest first, so the first row is the latest received message. The result is
        // null when the user has none.
        final Cursor cursor = db.query(
                TABLE_NAME,
                COLUMNS,
                "userId = ?",
                new String[]{
                        userId.toString()
                },
                null,
                null,
                "received DESC");

        if (cursor.moveToFirst()) {
            message = new MessageProxy(cursor).createEntity();
            cursor.close();
        } else {
            cursor.close();
        }

        return message;
    }

    public Message get(Integer id) {
        Message message = null;

        final SQLiteDatabase db = helper.getReadableDatabase();
        // Looks up by the local row id, not by the messageId column.
        final Cursor cursor = db.query(
                TABLE_NAME,
                COLUMNS,
                "id = ?",
                new String[]{
                        id.toString()
                },
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            message = new MessageProxy(cursor).createEntity();
            cursor.close();
        } else {
            cursor.close();
        }

        return message;
    }

    public void remove(Message model) {
        final SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(TABLE_NAME,
                    "id = ?",
                    new String[]{
                            Long.toString(model.getId())
                    });
            db.setTransactionSuccessful();
        } finally {
            DbUtils.endTransaction(db);
        }
    }

    public long update(Message model) {
        long id = -1;

        if (model != null) {
            final ContentValues values = getContentValues(model);
            final SQLiteDatabase db = helper.getWritableDatabase();

            db.beginTransaction();
            try {
                // replace removes any row that conflicts on a unique key, then inserts these
                // values. It returns the row id, or -1 on error.
                id = db.replace(TABLE_NAME, null, values);
                db.setTransactionSuccessful();

                // Only a message without an id takes the generated id, so a later update carries
                // that id.
                if (model.getId() == null && id >= 0) {
                    model.setId(id);
                }
            } finally {
                DbUtils.endTransaction(db);
            }
        }

        return id;
    }

    private ContentValues getContentValues(Message model) {
        final ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("userId", model.getUserId());
        values.put("messageId", model.getMessageId());
        values.put("text", model.getText());
        values.put("attachment", model.getAttachment());
        // Received is stored as epoch milliseconds; a missing date is stored as NULL.
        if (model.getReceived() != null) {
            values.put("received", model.getReceived().getTime());
        } else {
            values.put("received", (Long) null);
        }
        //if unread=null, then 1 by default
        if (model.isUnread() != null) {
            values.put("unread", model.isUnread() ? 1 : 0);
        } else {
            values.put("unread", 1);
        }

        return values;
    }
}
