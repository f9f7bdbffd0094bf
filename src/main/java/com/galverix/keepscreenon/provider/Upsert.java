/*
 * Inserts a row when no row matches the selection and otherwise updates every matching row,
 * returning 1, 0 or -1 for insert, update or failure.
 */
package com.galverix.keepscreenon.provider;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class Upsert {

	public static int upsert(SQLiteDatabase db, String table,
			String selection, String[] selectionArgs, ContentValues cv,
			String[] appendedKeys) {
		if (db == null) {
			return -1;
		}

		long rowsExist = DatabaseUtils.queryNumEntries(db, table, selection,
				selectionArgs);

		if (rowsExist == 0) {
			// if no rows exist, insert the data
			long rowId = db.insert(table, null, cv);
			if (rowId == -1) {
				return -1;
			}
			return 1;
		} else {
			// Keys in appendedKeys are removed from the caller's values before an update, so those
			// columns keep their stored contents.
			if (appendedKeys != null) {
				for (String key : appendedKeys) {
					cv.remove(key);
				}
			}
			db.update(
					table,
					cv,
					selection,
					selectionArgs);
			return 0;
		}
	}
}
