/*
 * Exposes seven SQLite tables through content URIs under one authority, mapping each path to a
 * code whose hundreds digit marks a collection (1xx), one row by id (2xx) or a counter update
 * (3xx). query, update and delete resolve the table through getTableName and, for 2xx codes, AND
 * the row id from the last path segment onto the caller's selection. update uses getType to turn
 * the 3xx codes into increment statements, then reads changes() for the row count. Writes that
 * change rows notify observers of the request URI, and query registers its cursor on that URI so
 * those notifications reach it.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Provides a managed interface on a SQLite database.
 */
public class GameContentProvider extends ContentProvider {

	/**
	 * Set in onCreate and used by every operation, which relies on onCreate having run first.
	 */
	private static GameDatabaseHelper database;

	private static final UriMatcher uriMatcher;

	static {
		// The last two digits of each code pick the table and must match the cases in
		// getTableName, so a new table needs entries in both places.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Uri id = 100
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getBasePath("achievements"),
            100);

		// Uri id = 200
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getItemBasePath("achievements"),
            200);

		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getBasePath("categories"),
            101);
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getItemBasePath("categories"),
            201);

		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getBasePath("game_info"),
            102);
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getItemBasePath("game_info"),
            202);

		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getBasePath("rule_actions"),
            103);
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getItemBasePath("rule_actions"),
            203);

		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getBasePath("player_progress"),
            104);
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getItemBasePath("player_progress"),
            204);
		// Update paths sit under game/update/, so they never match the collection or item patterns
		// of the same table.
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getUpdateBasePath("player_progress"),
				304);

		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getBasePath("player"),
            105);
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getItemBasePath("player"),
            205);
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getUpdateBasePath("player"),
				305);

		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getBasePath("player_actions"),
            106);
		uriMatcher.addURI("com.pelnenix.apptAvysb4CXb.game.provider", getItemBasePath("player_actions"),
            206);

	}

	private static String getBasePath(String tableName) {
		return "game/" + tableName + "/";
	}

	/**
	 * "#" matches only a numeric segment: game/achievements/42 gives 200, while a non-numeric last
	 * segment gives no match and getTableName throws.
	 */
	private static String getItemBasePath(String tableName) {
		return getBasePath(tableName) + "#";
	}

	private static String getUpdateBasePath(String tableName) {
		return "game/update/" + tableName + "/";
	}

	/**
	 * For example getUri("player") yields the collection URI that matches code 105.
	 */
	public static Uri getUri(String tableName) {
		return Uri.parse("content://com.pelnenix.apptAvysb4CXb.game.provider/" + getBasePath(tableName));
	}

	/**
	 * For example getUpdateUri("player") matches 305, which makes update run the score-increment
	 * statement.
	 */
	public static Uri getUpdateUri(String tableName) {
		return Uri.parse("content://com.pelnenix.apptAvysb4CXb.game.provider/" + getUpdateBasePath(tableName));
	}

	@Override
	public boolean onCreate() {
		database = new GameDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {

		Cursor cursor;

		// Called before any database access, so an unknown URI throws IllegalArgumentException
		// without touching the database.
		String tableName = getTableName(uri);
		// For .../game/categories/7 the code is 201 and 201/100 is 2, so a selection "name = ?"
		// becomes "(name = ?) AND (_id = ?)" with "7" appended to the arguments.
		if (uriMatcher.match(uri) / 100 == 2) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		}

		SQLiteDatabase db = database.getWritableDatabase();
		cursor = SQLiteInstrumentation.query(db, tableName, projection, selection, selectionArgs,
				null, null, sortOrder);

        if (cursor != null) {
			final ContentResolver resolver = this.getContentResolver();
			if (resolver != null) {
				cursor.setNotificationUri(resolver, uri);
			}
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Only the two counter-update codes get a type; every other URI, valid or not, returns
		// null, which update treats as an ordinary update.
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
			case 304:
				return "playerProgressUpdateType";
			case 305:
				return "playerUpdateType";
			default:
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returned unchanged when the insert reports a negative row id.
		Uri resultUri = Uri.EMPTY;
		String tableName = getTableName(uri);

		SQLiteDatabase db = database.getWritableDatabase();
		long result = SQLiteInstrumentation.insert(db, tableName, null, values);

		if (result >= 0) {
			// The returned URI is the collection URI plus the new id, e.g. 12 gives
			// .../game/player/12, while the change notification goes to the request URI.
			resultUri = ContentUris.withAppendedId(getUri(tableName), result);
			ContentResolver resolver = this.getContentResolver();
			if (resolver != null) {
				resolver.notifyChange(uri, null);
			}
		}
		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result;
		String tableName = getTableName(uri);
		if (uriMatcher.match(uri) / 100 == 2) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		}

		SQLiteDatabase db = database.getWritableDatabase();
		result = SQLiteInstrumentation.delete(db, tableName, selection, selectionArgs);

		if (result > 0) {
			ContentResolver resolver = this.getContentResolver();
			if (resolver != null) {
				resolver.notifyChange(uri, null);
			}
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result;
		String tableName = getTableName(uri);
		if (uriMatcher.match(uri) / 100 == 2) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		}

		SQLiteDatabase db = database.getWritableDatabase();
		// This type is the only thing that selects the counter branches below.
		String updateType = this.getType(uri);
		/*
			Special case for the player progress table. When the player progress update Uri is
			used then instead of running an update to the db with ContentValues that are passed
			in we run a counter type update with an UPDATE SQL statement.
		 */
		if ("playerProgressUpdateType".equals(updateType)) {
			// completed rises only while below total, so with completed 2 and total 3 one call
			// gives 3 and later calls change 0 rows; values are ignored here, and the parentheses
			// keep an OR in the selection inside the bound.
			String updateSql = "UPDATE " + tableName + " SET completed = completed + 1 WHERE ("
					+ selection + ") AND completed < total";

			SQLiteInstrumentation.execSQL(db, updateSql, toBindArgs(selectionArgs));

			// execSQL returns no count, so the affected rows are read from changes() right after,
			// on the same database.
			result = getUpdated(db);

		} else if ("playerUpdateType".equals(updateType)) {

			if (values != null) {
				// Only the pointsToAdd key is read; it is added to the current score of every
				// matching row.
				Integer pointsToAdd = values.getAsInteger("pointsToAdd");

				String updateSql = "UPDATE " + tableName + " SET score = score + " + pointsToAdd +
						" WHERE (" + selection + ")";

				SQLiteInstrumentation.execSQL(db, updateSql, toBindArgs(selectionArgs));

				result = getUpdated(db);
			} else {
				result = 0;
			}
		} else {
			// Every URI without an update type goes through the plain ContentValues update.
			result = SQLiteInstrumentation.update(db, tableName, values, selection, selectionArgs);
		}

		if (result > 0) {
			ContentResolver resolver = this.getContentResolver();
			if (resolver != null) {
				resolver.notifyChange(uri, null);
			}
		}

		return result;
	}

	private static Object[] toBindArgs(String[] selectionArgs) {
		// The execSQL overload with bind arguments rejects a null array, so null becomes an empty
		// one.
		return selectionArgs == null ? new Object[0] : selectionArgs;
	}

	/**
	 * Get information about the last operation.
	 *
	 * @return Number of rows affected by the last operation.
	 */
	private int getUpdated(SQLiteDatabase db) {
		int updated = 0;
		Cursor cursor = null;
		try {
			// changes() reports rows modified by the most recent write statement on this
			// connection, so no other write may come between it and the execSQL call.
			cursor = SQLiteInstrumentation.rawQuery(db, "select changes()", null);
			if (cursor != null && cursor.moveToFirst()) {
				updated = (int) cursor.getLong(0);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return updated;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;

		// Open a write-able database because we are inserting.
		String tableName = getTableName(uri);
		SQLiteDatabase db = database.getWritableDatabase();
		// The batch is one transaction: an exception from insertOrThrow skips
		// setTransactionSuccessful, and endTransaction then rolls back every row inserted so far.
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				long result = SQLiteInstrumentation.insertOrThrow(db, tableName, null, cv);
				if (result < 0) {
					// The insert failed, break.
					break;
				} else {
					// Add result to total.
					numInserted++;
				}
			}

			// Marks success and notifies once for the whole batch rather than per row.
			if (numInserted >= 0) {
				// Set the transaction as successful.
				db.setTransactionSuccessful();
				// Tell the content resolver that the data has changed.
				final ContentResolver resolver = this.getContentResolver();
				if (resolver != null) {
					resolver.notifyChange(uri, null);
				}
			}
			return numInserted;

		} finally {
			// Commits only if setTransactionSuccessful was reached, otherwise rolls back.
			db.endTransaction();
		}

	}

	/**
	 * Collection, item and update codes all map to the same table; query, update and delete add
	 * the id segment of an item URI (2xx) to the selection.
	 */
	private String getTableName(Uri uri) {
		String tableName;
		// NO_MATCH and any code not listed fall to the default and throw.
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
			case 100:
			case 200:
				tableName = "achievements";
				break;
			case 101:
			case 201:
				tableName = "categories";
				break;
			case 102:
			case 202:
				tableName = "game_info";
				break;
			case 103:
			case 203:
				tableName = "rule_actions";
				break;
			case 104:
			case 204:
			case 304:
				tableName = "player_progress";
				break;
			case 105:
			case 205:
			case 305:
				tableName = "player";
				break;
			case 106:
			case 206:
				tableName = "player_actions";
				break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return tableName;
	}

	/**
	 * Returns null when no context is attached; every caller checks for null and then skips
	 * notification instead of failing.
	 */
	private ContentResolver getContentResolver() {
        return getContext() == null ? null : getContext().getContentResolver();
    }
}
