/*
 * Gives the app one entry point for SQL on the app database and the event database. Each call
 * takes StorageManager.getMutexObject(type) and gets its database from StorageManager.getDatabase.
 * Queries are built with SQLiteQueryBuilder and run through rawQuery; insert, update and delete
 * wrap the SQLiteDatabase calls the same way. Any failure is logged and becomes the documented
 * null, -1 or 0 instead of an exception.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;

/**
 * Runs statements on the app database or on the selected event's database. Every call holds the
 * mutex of its database type. When the database is not there (no event selected, event not
 * downloaded) or the statement fails, queries give null, insert gives -1 and update/delete give 0.
 */
public class DatabaseQueryHelper {
    private static final String TAG = DatabaseQueryHelper.class.getSimpleName();

    /**
     * Supplies the SQLiteDatabase for each type; the StorageManager passes itself in when it
     * builds this helper.
     */
    private final StorageManager storageManager;

    DatabaseQueryHelper(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /**
     * Turns an open failure into null, so callers treat an unopenable database like an absent one.
     * For APP, getWritableDatabase can throw; for EVENT, getDatabase already returns null when
     * nothing is selected or the file is missing.
     */
    private SQLiteDatabase database(DBContextType type) {
        try {
            return storageManager.getDatabase(type);
        } catch (SQLException e) {
            CCLogger.error(TAG, "database", "unable to open the " + type + " database", e);
            return null;
        }
    }

    /**
     * The returned cursor is already filled, so it stays readable if the database is reloaded
     * afterwards. The caller closes it.
     */
    public Cursor query(DBContextType type, boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // The builder only produces the SQL text; selectionArgs go on to rawQuery, which binds
        // them to the ? placeholders in selection and having.
        return rawQuery(type, SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, groupBy, having,
                orderBy, limit), selectionArgs);
    }

    public Cursor rawQuery(DBContextType type, String sql, String[] selectionArgs) {
        synchronized (StorageManager.getMutexObject(type)) {
            SQLiteDatabase db = database(type);
            if (db == null) {
                return null;
            }
            try {
                Cursor cursor = db.rawQuery(sql, selectionArgs);
                // getCount makes the query run now, so a bad statement throws inside this try and
                // while the lock is held, not later at the caller's first read.
                cursor.getCount();
                return cursor;
            } catch (SQLException e) {
                CCLogger.error(TAG, "rawQuery", "query failed: " + sql, e);
                return null;
            }
        }
    }

    public long insert(DBContextType type, String table, String nullColumnHack, ContentValues values) {
        synchronized (StorageManager.getMutexObject(type)) {
            SQLiteDatabase db = database(type);
            if (db == null) {
                return -1;
            }
            try {
                // Unlike insert, insertOrThrow throws on a constraint failure such as a duplicate
                // UNIQUE oid, so the failure is logged here. The caller gets the new row id, or -1
                // in every failure case.
                return db.insertOrThrow(table, nullColumnHack, values);
            } catch (SQLException e) {
                CCLogger.error(TAG, "insert", "insert into " + table + " failed", e);
                return -1;
            }
        }
    }

    public int update(DBContextType type, String table, ContentValues values, String whereClause, String[] whereArgs) {
        synchronized (StorageManager.getMutexObject(type)) {
            SQLiteDatabase db = database(type);
            if (db == null) {
                return 0;
            }
            try {
                return db.update(table, values, whereClause, whereArgs);
            } catch (SQLException e) {
                CCLogger.error(TAG, "update", "update of " + table + " failed", e);
                return 0;
            }
        }
    }

    public int delete(DBContextType type, String table, String whereClause, String[] whereArgs) {
        synchronized (StorageManager.getMutexObject(type)) {
            SQLiteDatabase db = database(type);
            if (db == null) {
                return 0;
            }
            try {
                // Returns the number of rows removed, so 0 also means nothing matched and does not
                // by itself signal a failure.
                return db.delete(table, whereClause, whereArgs);
            } catch (SQLException e) {
                CCLogger.error(TAG, "delete", "delete from " + table + " failed", e);
                return 0;
            }
        }
    }

    public int deleteAll(DBContextType type, String table) {
        // "1" makes SQLite report the number of deleted rows.
        return delete(type, table, "1", null);
    }

    /** Keeps the column types (integers as Long, reals as Double, blobs as byte[]). */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        // Reads only the cursor's current row, so the caller must move it to a row first. Index i
        // of getColumnNames matches index i of getType and the getters.
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            // Example: an INTEGER 3 becomes Long 3L and a REAL 1.5 becomes Double 1.5. A repeated
            // column name keeps the later column's value, because put replaces by key.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(columns[i]);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(columns[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(columns[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(columns[i], cursor.getBlob(i));
                    break;
                default:
                    values.put(columns[i], cursor.getString(i));
                    break;
            }
        }
    }
}
