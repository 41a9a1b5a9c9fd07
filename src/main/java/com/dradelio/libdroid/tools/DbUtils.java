package com.dradelio.libdroid.tools;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class DbUtils {

	private static final String TAG = "DbUtils";

	private DbUtils() {
	}

	/**
	 * Ends the transaction from a finally block; a failure here is logged so that it does not hide
	 * the exception that may be on its way out.
	 */
	public static void endTransaction(SQLiteDatabase db) {
		try {
			db.endTransaction();
		} catch (Exception e) {
			Log.e(TAG, "endTransaction failed", e);
		}
	}
}
