package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.io.File;

/**
 * Owns the open databases: the app database and the database of one event at a time, which follows
 * the selected event. All access to one database type is serialized on that type's mutex object.
 */
public class StorageManager {
    private static final String TAG = StorageManager.class.getSimpleName();

    private static final Object APP_MUTEX = new Object();
    private static final Object EVENT_MUTEX = new Object();

    private static StorageManager instance;

    private final DatabaseQueryHelper databaseQueryHelper;

    // guarded by APP_MUTEX
    private DatabaseHelper appDatabaseHelper;
    private Context appDatabaseContext;

    // guarded by EVENT_MUTEX
    private SQLiteDatabase eventDatabase;
    private String eventDatabaseOid;
    private Context eventDatabaseContext;

    // The framework's default handler deletes a corrupt file; this keeps it and the caller reports it.
    static final DatabaseErrorHandler KEEP_FILE_ERROR_HANDLER = new DatabaseErrorHandler() {
        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            CCLogger.warn(TAG, "onCorruption", "database is corrupt: " + dbObj.getPath());
        }
    };

    private StorageManager() {
        databaseQueryHelper = new DatabaseQueryHelper(this);
    }

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return databaseQueryHelper;
    }

    public static String getEventDBName(String oid) {
        return "event_" + oid + ".db";
    }

    /** DatabaseQueryHelper holds it for every call. */
    public static Object getMutexObject(DBContextType type) {
        return type == DBContextType.APP ? APP_MUTEX : EVENT_MUTEX;
    }

    public static String getEventDatabaseOid() {
        StorageManager manager = getInstance();
        synchronized (EVENT_MUTEX) {
            return manager.eventDatabase != null ? manager.eventDatabaseOid : null;
        }
    }

    /** EVENT: the selected event's database, or null when none is selected or it is not downloaded. */
    public SQLiteDatabase getDatabase(DBContextType type) {
        if (type == DBContextType.APP) {
            synchronized (APP_MUTEX) {
                Context context = ApplicationDelegate.getContext();
                if (appDatabaseHelper == null || appDatabaseContext != context) {
                    if (appDatabaseHelper != null) {
                        appDatabaseHelper.close();
                    }
                    appDatabaseHelper = new DatabaseHelper(context);
                    appDatabaseContext = context;
                }
                return appDatabaseHelper.getWritableDatabase();
            }
        }

        synchronized (EVENT_MUTEX) {
            String selectedOid = Event.getSelectedEventOid();
            if (selectedOid == null) {
                return null;
            }
            if (eventDatabase == null || !eventDatabase.isOpen() || !selectedOid.equals(eventDatabaseOid)
                    || eventDatabaseContext != ApplicationDelegate.getContext()) {
                openEventDatabase(selectedOid);
            }
            return eventDatabase;
        }
    }

    /** Reopens the context's file after it was replaced (an EventDb's becomes the loaded one). */
    public void forceReloadDatabase(DBContext dbContext) {
        if (dbContext == null) {
            return;
        }
        if (dbContext instanceof DBContext.EventDb) {
            synchronized (EVENT_MUTEX) {
                openEventDatabase(((DBContext.EventDb) dbContext).getOid());
            }
        } else if (dbContext.getType() == DBContextType.APP) {
            synchronized (APP_MUTEX) {
                if (appDatabaseHelper != null) {
                    appDatabaseHelper.close();
                    appDatabaseHelper = null;
                }
            }
        }
    }

    /** The open event database, whichever event is selected. */
    SQLiteDatabase getLoadedEventDatabase() {
        synchronized (EVENT_MUTEX) {
            return eventDatabase != null && eventDatabase.isOpen() ? eventDatabase : null;
        }
    }

    // Caller holds EVENT_MUTEX.
    private void openEventDatabase(String oid) {
        closeEventDatabase();
        eventDatabaseContext = ApplicationDelegate.getContext();
        if (oid == null) {
            return;
        }
        String path = DatabaseHelper.getEventDBFullPathForOid(oid);
        if (!new File(path).isFile()) {
            return;
        }
        try {
            eventDatabase = openDatabaseFile(path);
            eventDatabaseOid = oid;
        } catch (SQLiteException e) {
            CCLogger.error(TAG, "openEventDatabase", "unable to open " + path, e);
        }
    }

    // Caller holds EVENT_MUTEX.
    private void closeEventDatabase() {
        if (eventDatabase != null) {
            try {
                eventDatabase.close();
            } catch (Exception e) {
                CCLogger.warn(TAG, "closeEventDatabase", e.getMessage());
            }
        }
        eventDatabase = null;
        eventDatabaseOid = null;
    }

    /** Uses a rollback journal, so that no -wal file outlives a replaced file. */
    static SQLiteDatabase openDatabaseFile(String path) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE, KEEP_FILE_ERROR_HANDLER);
        try {
            db.disableWriteAheadLogging();
            // Reading the schema fails here, not later, when the file is not a database.
            DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master", null);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        return db;
    }
}
