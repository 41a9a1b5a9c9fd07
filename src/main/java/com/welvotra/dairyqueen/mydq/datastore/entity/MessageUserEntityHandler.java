/*
 * Stores messaging users in the messageUser table, mapping each User to its id, personId, oldId
 * and lastPollAt columns. Lookups go by local id, personId or oldId and return the first matching
 * row, or null. Listing walks every row through a MessageUserProxy and an OnItemFetchCallback.
 * Writes run in transactions and save with replace, so a User without an id gets the new row id
 * when it is saved.
 */
package com.welvotra.dairyqueen.mydq.datastore.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.datastore.OnItemFetchCallback;
import com.welvotra.dairyqueen.mydq.model.message.User;
import com.dradelio.libdroid.tools.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageUserEntityHandler {
    private static final String TAG = MessageUserEntityHandler.class.getSimpleName();

    private static final String TABLE_NAME = "messageUser";

    /**
     * MessageUserProxy reads these columns by position, 0 to 3, so their order must stay in step
     * with it.
     */
    private static final String[] COLUMNS = new String[]{
            "id", "personId", "oldId", "lastPollAt"
    };

    private final SQLiteOpenHelper helper;

    public MessageUserEntityHandler(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public void clear() {
        final SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            DbUtils.endTransaction(db);
        }
    }

    /**
     * Sets the time on the passed user and saves it at once. A null user writes nothing, and null
     * is returned.
     */
    public User setLastPollAt(User user, Long lastPollAt) {

        if (user != null) {
            user.setLastPollAt(lastPollAt);

            update(user);
        }
        return user;
    }

    public List<User> list() {
        final List<User> list = new ArrayList<User>();
        OnItemFetchCallback<MessageUserProxy> onItemFetchCallback = new OnItemFetchCallback<MessageUserProxy>() {
            @Override
            public void onFetch(MessageUserProxy messageUserProxy) {
                // Each row is copied into a User right away, because the proxy is reused for every
                // row.
                list.add(messageUserProxy.createEntity());
            }
        };

        list(onItemFetchCallback);

        return list;
    }

    public void list(OnItemFetchCallback<MessageUserProxy> onItemFetchCallback) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        // No filter or order is given, so rows arrive in whatever order SQLite returns them.
        final Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            final MessageUserProxy proxy = new MessageUserProxy(cursor);

            while (!cursor.isAfterLast()) {
                onItemFetchCallback.onFetch(proxy);

                cursor.moveToNext();
            }
        }

        cursor.close();
    }

    public User get(Integer id) {
        User model = null;

        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query(TABLE_NAME, COLUMNS, "id = ?", new String[]{id.toString()}, null, null, null);

        if (cursor.moveToFirst()) {
            model = new MessageUserProxy(cursor).createEntity();

            cursor.close();
        } else {
            cursor.close();
        }

        return model;
    }

    public User getByPersonId(Long personId) {
        User model = null;

        final SQLiteDatabase db = helper.getReadableDatabase();
        // If several rows share a personId, only the first one returned is used.
        final Cursor cursor = db.query(TABLE_NAME, COLUMNS, "personId = ?", new String[]{
                Long.toString(personId)
        }, null, null, null);

        if (cursor.moveToFirst()) {
            model = new MessageUserProxy(cursor).createEntity();

            cursor.close();
        } else {
            cursor.close();
        }

        return model;
    }

    public User getByOldId(String oldId) {
        Log.d(TAG, "getByOldId: " + oldId);
        User model = null;

        final SQLiteDatabase db = helper.getReadableDatabase();
        final Cursor cursor = db.query(TABLE_NAME, COLUMNS, "oldId = ?", new String[]{
                oldId
        }, null, null, null);

        if (cursor.moveToFirst()) {
            model = new MessageUserProxy(cursor).createEntity();
            cursor.close();
            Log.d(TAG, "found: " + model.getId());
        } else {
            Log.d(TAG, "not found");
            cursor.close();
        }

        return model;
    }

    public void remove(User model) {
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

    public long update(User model) {
        long id = -1;

        if (model != null) {
            final ContentValues values = getContentValues(model);
            final SQLiteDatabase db = helper.getWritableDatabase();

            db.beginTransaction();
            try {
                // replace returns the row id, or -1 when the write fails; with -1, a new user is
                // left without an id.
                id = db.replace(TABLE_NAME, null, values);
                db.setTransactionSuccessful();

                // Only a user without an id takes the new row id, so later saves target the same
                // row.
                if (model.getId() == null && id >= 0) {
                    model.setId(id);
                }
            } finally {
                DbUtils.endTransaction(db);
            }
        }

        return id;
    }

    private ContentValues getContentValues(User model) {
        final ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("oldId", model.getOldId());
        values.put("personId", model.getPersonId());
        // lastPollAt is stored as a number, and a null value is kept as NULL.
        values.put("lastPollAt", model.getLastPollAt());

        return values;
    }
}
