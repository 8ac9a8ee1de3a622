/*
 * Applies a MigrationSpec's statements to one event's database file, which it finds through
 * context.getDatabasePath and StorageManager.getEventDBName. It uses a connection of its own and
 * closes it when done. It holds the EVENT mutex, so it does not run alongside
 * DatabaseQueryHelper's event calls or StorageManager reopening the event database. The outcome is
 * reported as a MigrationStatus.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;

import java.io.File;

/**
 * Runs a MigrationSpec on the database file of one event. The file is opened directly by path,
 * whichever event database StorageManager has loaded; all statements run in one transaction.
 */
public class EventDatabaseMigrationUtility {
    private static final String TAG = EventDatabaseMigrationUtility.class.getSimpleName();

    /**
     * The outcome of migrate; only SUCCESS means the statements were committed.
     */
    public enum MigrationStatus {
        SUCCESS,
        OUT_OF_SPACE_ERROR,
        GENERAL_ERROR
    }

    /**
     * Runs the default spec, which creates the tables the app fills itself.
     */
    public static MigrationStatus migrate(Context context, String oid) {
        return migrate(context, oid, new MigrationSpec());
    }

    /** OUT_OF_SPACE_ERROR when the disk is full, GENERAL_ERROR for any other failure. */
    public static MigrationStatus migrate(Context context, String oid, MigrationSpec spec) {
        if (context == null || oid == null || spec == null) {
            return MigrationStatus.GENERAL_ERROR;
        }
        File file = context.getDatabasePath(StorageManager.getEventDBName(oid));
        if (!file.isFile()) {
            CCLogger.warn(TAG, "migrate", "no database file for event " + oid);
            return MigrationStatus.GENERAL_ERROR;
        }

        synchronized (StorageManager.getMutexObject(DBContextType.EVENT)) {
            SQLiteDatabase db = null;
            try {
                db = StorageManager.openDatabaseFile(file.getAbsolutePath());
                // If any statement throws, endTransaction runs without setTransactionSuccessful
                // and rolls back every statement, so the file stays as it was.
                db.beginTransaction();
                try {
                    for (String statement : spec.getStatements()) {
                        db.execSQL(statement);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return MigrationStatus.SUCCESS;
            } catch (SQLiteFullException e) {
                CCLogger.error(TAG, "migrate", "out of space migrating event " + oid, e);
                return MigrationStatus.OUT_OF_SPACE_ERROR;
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "migrate", "unable to migrate event " + oid, e);
                return MigrationStatus.GENERAL_ERROR;
            } finally {
                if (db != null) {
                    // Closes only this connection, not StorageManager's; it runs after the return
                    // value has been chosen.
                    db.close();
                }
            }
        }
    }
}
