/*
 * Keeps user-created rows across the replacement of an event database file. The caller runs
 * saveUserData before the file is replaced and restoreUserData after the new one is loaded. The
 * singleton holds the copied rows and the event oid between the two calls. Both methods lock
 * StorageManager's EVENT mutex, so neither interleaves with the other. restoreUserData always
 * empties the saved state, so each save can be restored only once.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the rows the user made (bookmarks, reminders, event actions) while an event database file
 * is replaced: saveUserData reads them from the event database in use, restoreUserData writes them
 * into the event database loaded afterwards - only if that is the same event's database.
 */
public class DataMigrationManager {
    private static final String TAG = DataMigrationManager.class.getSimpleName();

    /**
     * Restore visits tables in this order, because LinkedHashMap keeps insertion order.
     */
    private static final String[] USER_TABLES = {"bookmarks", "reminders", "event_actions"};

    private static DataMigrationManager instance;

    private final LinkedHashMap<String, List<ContentValues>> savedRows = new LinkedHashMap<String, List<ContentValues>>();
    /**
     * Null means no complete save is held.
     */
    private String savedEventOid;

    /**
     * A lazily created singleton; the synchronized method prevents two instances.
     */
    public static synchronized DataMigrationManager getInstance() {
        if (instance == null) {
            instance = new DataMigrationManager();
        }
        return instance;
    }

    /** Only the EVENT context holds user data; APP is ignored. */
    public void saveUserData(DBContextType type) {
        if (type != DBContextType.EVENT) {
            return;
        }
        synchronized (StorageManager.getMutexObject(DBContextType.EVENT)) {
            // Clearing first means a save that fails later leaves nothing from an earlier save
            // behind.
            clear();
            StorageManager storageManager = StorageManager.getInstance();
            SQLiteDatabase db;
            try {
                db = storageManager.getDatabase(DBContextType.EVENT);
            } catch (SQLException e) {
                CCLogger.error(TAG, "saveUserData", "unable to open the event database", e);
                // If the database cannot be opened, nothing is saved and savedEventOid stays null.
                return;
            }
            String oid = StorageManager.getEventDatabaseOid();
            if (db == null || oid == null) {
                return;
            }
            for (String table : USER_TABLES) {
                // Tables missing from this event database are skipped and not recorded.
                if (!tableExists(db, table)) {
                    continue;
                }
                List<ContentValues> rows = new ArrayList<ContentValues>();
                Cursor cursor = null;
                try {
                    cursor = db.query(table, null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                        rows.add(values);
                    }
                } catch (SQLException e) {
                    // After a read error, the rows read so far are still recorded for that table.
                    CCLogger.error(TAG, "saveUserData", "unable to read " + table, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                savedRows.put(table, rows);
            }
            // Set only at the end, so every early return leaves nothing restorable.
            savedEventOid = oid;
        }
    }

    /**
     * Writes the saved rows into the event database loaded now, when it belongs to the same event,
     * skipping rows that are already there. The saved rows are dropped in every case.
     */
    public void restoreUserData() {
        synchronized (StorageManager.getMutexObject(DBContextType.EVENT)) {
            try {
                if (savedEventOid == null) {
                    return;
                }
                SQLiteDatabase db = StorageManager.getInstance().getLoadedEventDatabase();
                // The saved oid must match the loaded one. For example, rows saved from event "A"
                // are dropped when event "B" is loaded.
                if (db == null || !savedEventOid.equals(StorageManager.getEventDatabaseOid())) {
                    CCLogger.warn(TAG, "restoreUserData", "event database of " + savedEventOid + " is not loaded; user data dropped");
                    return;
                }
                for (Map.Entry<String, List<ContentValues>> entry : savedRows.entrySet()) {
                    String table = entry.getKey();
                    if (!tableExists(db, table)) {
                        CCLogger.warn(TAG, "restoreUserData", "no table " + table + "; its rows are dropped");
                        continue;
                    }
                    for (ContentValues values : entry.getValue()) {
                        try {
                            // The existence check avoids duplicating rows that the new file
                            // already contains.
                            if (!rowExists(db, table, values)) {
                                db.insertOrThrow(table, null, values);
                            }
                        } catch (SQLException e) {
                            CCLogger.error(TAG, "restoreUserData", "unable to restore a row of " + table, e);
                        }
                    }
                }
            } finally {
                // Runs on every path, including the early returns, so saved rows never carry over
                // to a later restore.
                clear();
            }
        }
    }

    private void clear() {
        savedRows.clear();
        savedEventOid = null;
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        // Counts matching entries in sqlite_master; a count above zero means the table exists.
        return DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table}) > 0;
    }

    // True when a row with the same values is present (blob columns are not compared).
    private static boolean rowExists(SQLiteDatabase db, String table, ContentValues values) {
        // For {name: "x", note: null, photo: byte[]}, this builds "\"name\" = ? AND \"note\" IS
        // NULL" with args ["x"].
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof byte[]) {
                continue;
            }
            if (where.length() > 0) {
                where.append(" AND ");
            }
            if (value == null) {
                where.append('"').append(key).append("\" IS NULL");
            } else {
                where.append('"').append(key).append("\" = ?");
                // Every value is bound as its string form.
                args.add(value.toString());
            }
        }
        // A row made only of blob columns cannot be matched, so it counts as absent and is
        // inserted.
        if (where.length() == 0) {
            return false;
        }
        return DatabaseUtils.queryNumEntries(db, table, where.toString(), args.toArray(new String[args.size()])) > 0;
    }
}
