/*
 * Exposes one SQLite table of key, value and module rows through a content provider, which
 * SettingsStore queries and writes. Both the bare cte path and any cte child path match the same
 * code, and the trailing segment is not used for filtering, so the caller's selection decides
 * which rows are touched. Inserts are routed through Upsert so an existing module and key pair is
 * updated in place. Each successful change notifies observers of the given URI, which query
 * registers on the cursors it returns.
 */
package com.galverix.keepscreenon.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galverix.keepscreenon.util.Logger;

import java.util.HashMap;

public class THProvider extends ContentProvider {

	// fields for my content provider
	// CUSTOM SETTINGS DB
	public static final String PROVIDER_NAME = "com.galverix.keepscreenon.provider.THProvider";
	public static final String URL = "content://" + PROVIDER_NAME + "/cte";
	public static final Uri contentUri = Uri.parse(URL);

	// fields for my content provider
	// COMMON FIELD NAMES
	public static final String ID = "ID";
	public static final String VALUE = "VALUE";
	public static final String KEY = "KEY";
	public static final String MODULE = "MODULE";
	private static final String DB_TABLE_NAME = "keepscreenon";

	// integer values used in content URI
	static final int CUSTOM_URIS = 1;

	// maps content URI "patterns" to the integer values that were set above
	static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(PROVIDER_NAME, "cte", CUSTOM_URIS);
		uriMatcher.addURI(PROVIDER_NAME, "cte/*", CUSTOM_URIS);
	}

	private SQLiteDatabase database;
	private static HashMap<String, String> projectionMap;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "keepscreenondb";
		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The table has no uniqueness constraint on module and key; keeping one row per pair
			// depends on writes going through insert.
			String sql = " CREATE TABLE " + DB_TABLE_NAME
					+ " (" + ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY
					+ " TEXT NOT NULL, " + VALUE + " TEXT,"
					+ MODULE + " TEXT);";

			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table, so all stored settings are lost on upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// getWritableDatabase creates the table through DatabaseHelper.onCreate on first use.
		database = dbHelper.getWritableDatabase();

		// return true if the provider was successfully loaded
		return database != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(DB_TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case CUSTOM_URIS:
			queryBuilder.setProjectionMap(projectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (sortOrder == null || sortOrder.isEmpty()) {
			// if no sort order is specified uses the default
			sortOrder = KEY;
		}

		Cursor cursor = queryBuilder.query(database, projection, selection,
				selectionArgs, null, null, sortOrder);
		// register to watch a content URI for changes
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)){
		case CUSTOM_URIS:
			return "vnd.android.cursor.dir/cte";

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The upsert match uses the module and key from the values themselves, and null appended
		// keys means every column in the values is written on update as well as on insert.
		String[] whereArgs = {values.getAsString(MODULE), values.getAsString(KEY)};

		int ret = Upsert.upsert(database, DB_TABLE_NAME, MODULE +" = ? AND " + KEY +" = ?", whereArgs, values, null);
		// Upsert gives 1 for an insert and 0 for an update, both reported as success with the same
		// URI; a negative result returns null and notifies nobody.
		if (ret >= 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		} else {
			if (ret == -1) {
				Logger.logWarn("Couldn't update or insert data. Uri: " + uri);
			} else if (ret == -2) {
				Logger.logWarn("Data is already inserted, no need to insert here");
			} else {
				Logger.logWarn("unknown SQLite error");
			}
		}

		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;

		switch (uriMatcher.match(uri)) {
		case CUSTOM_URIS:
			count = database.delete(DB_TABLE_NAME, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;

		switch (uriMatcher.match(uri)) {
		case CUSTOM_URIS:
			count = database.update(DB_TABLE_NAME, values, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
