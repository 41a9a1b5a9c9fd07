/*
 * Opens the app's SQLite database and builds its schema from SQL scripts stored as assets, one
 * script per schema version. A new database runs every script from version 1 up to VERSION. An
 * upgrade runs only the scripts above the old version, so each script has to move the previous
 * version's schema forward. The three entity handlers built in the constructor share this helper
 * to reach the database.
 */
package com.welvotra.dairyqueen.mydq.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.datastore.entity.MessageEntityHandler;
import com.welvotra.dairyqueen.mydq.datastore.entity.MessageUserEntityHandler;
import com.welvotra.dairyqueen.mydq.datastore.entity.StoreListEntityHandler;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.tools.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class DataStore extends SQLiteOpenHelper {
    private static final String TAG = DataStore.class.getSimpleName();

    private static final String ASSET_PATH = "db/sql/";

    private static final String NAME = "StoreListStore";

    /**
     * Raising this needs a matching create-vN.sql asset. Without one, that version's changes are
     * logged and skipped, and the upgrade still completes.
     */
    private static final int VERSION = 3;

    public final StoreListEntityHandler StoreListEntity;
    public final MessageUserEntityHandler MessageUserEntity;
    public final MessageEntityHandler MessageEntity;

    public DataStore(Context context) {
        super(context, NAME, null, VERSION);

        StoreListEntity = new StoreListEntityHandler(this);
        MessageUserEntity = new MessageUserEntityHandler(this);
        MessageEntity = new MessageEntityHandler(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // For VERSION 3 this runs create-v1.sql, then create-v2.sql, then create-v3.sql.
        for (int i = 1; i <= VERSION; i++) {
            applyVersionChanges(db, i);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from 1 to 3 runs the v2 and v3 scripts and leaves v1 alone.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            applyVersionChanges(db, i);
        }
    }

    private void applyVersionChanges(SQLiteDatabase db, int version) {
        try {
            // Statements are split on a semicolon that ends a line (LF, CRLF or a lone CR), so a
            // semicolon inside a line stays part of its statement. The text after the last
            // terminator is executed as a statement too.
            for (String sql : StreamUtils.asString(getAssetForVersion(version)).split(";\\r?\\n|;\\r")) {
                db.execSQL(sql);
            }
        } catch (IOException ex) {
            // A missing or unreadable asset is only logged at debug level. That version's changes
            // are skipped and no error is passed up.
            Log.d(TAG, "Exception while creating database for version " + Integer.toString(version), ex);
        }
    }

    private InputStream getAssetForVersion(int version) throws IOException {
        // Version 2, for example, maps to create-v2.sql under db/sql/.
        String filename = String.format("create-v%d.sql", version);

        return getAsset(filename);
    }

    private InputStream getAsset(String name) throws IOException {
        return AppContextHolder.getAppContext()
                .getResources()
                .getAssets()
                .open(ASSET_PATH + name);
    }
}
