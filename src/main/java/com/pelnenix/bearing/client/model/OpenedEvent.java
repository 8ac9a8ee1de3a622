/*
 * Keeps the oid of the last opened event in the app database. The no-arg constructor reads it
 * back, the Event constructor prepares a new value, and save replaces what is stored. Because save
 * deletes every row before inserting, the table holds at most one row for writers that go through
 * save.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.date.DateFormatterConstants;

import java.util.Date;

/**
 * The event the user opened last, kept as the single row of the app table opened_event.
 */
public class OpenedEvent {
    private static final String TABLE_NAME = "opened_event";

    private String oid;

    /** Reads the stored opened event; getOid() is null when none was stored. */
    public OpenedEvent() {
        // Limit "1" reads a single row; if several rows exist, the first one the database returns
        // wins.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContextType.APP, false,
                TABLE_NAME, new String[]{"oid"}, null, null, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    oid = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
    }

    public OpenedEvent(Event event) {
        oid = event == null ? null : event.getOid();
    }

    public void save() {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        // The delete and the insert run under the app database mutex, so another writer holding
        // the same lock cannot slip in between them.
        synchronized (StorageManager.getMutexObject(DBContextType.APP)) {
            helper.deleteAll(DBContextType.APP, TABLE_NAME);
            // A null oid, from a null event or an event without an oid, leaves the table empty,
            // and the no-arg constructor then reads back null.
            if (oid != null) {
                ContentValues values = new ContentValues();
                values.put("oid", oid);
                // opened_at is stored as UTC text in the database date format.
                values.put("opened_at", SyncDateHelper.formatForDB(new Date(), DateFormatterConstants.UTC_TZ));
                helper.insert(DBContextType.APP, TABLE_NAME, null, values);
            }
        }
    }

    public String getOid() {
        return oid;
    }
}
