/*
 * Creates the app database "app.db" at version 1 with four tables: events, app_settings,
 * opened_event and user. Upgrades rerun the same statements, which are safe to repeat because each
 * uses IF NOT EXISTS. The class also resolves the full file path of an event's database from its
 * oid.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * The app-wide database ("app.db"). Event databases are separate files, downloaded per event; this
 * class only knows where they live.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    public static final String APP_DATABASE_NAME = "app.db";
    private static final int APP_DATABASE_VERSION = 1;

    /**
     * events.oid and app_settings.oid are UNIQUE, so inserting a duplicate oid into either table
     * fails at the database level.
     */
    private static final String[] CREATE_APP_TABLES = {
            "CREATE TABLE IF NOT EXISTS events ("
                    + "oid TEXT UNIQUE, name TEXT, short_name TEXT, start_date TEXT, "
                    + "is_preview INTEGER DEFAULT 0, is_downloaded INTEGER DEFAULT 0, invite_only INTEGER DEFAULT 0, "
                    + "database_url TEXT, game_settings_url TEXT, json TEXT, updated_by TEXT)",
            "CREATE TABLE IF NOT EXISTS app_settings (oid TEXT UNIQUE, name TEXT, value TEXT)",
            "CREATE TABLE IF NOT EXISTS opened_event (oid TEXT, opened_at TEXT)",
            "CREATE TABLE IF NOT EXISTS user ("
                    + "oid TEXT, display_name TEXT, icon_url TEXT, is_admin INTEGER DEFAULT 0, event_oids TEXT)"
    };

    public DatabaseHelper(Context context) {
        super(context, APP_DATABASE_NAME, null, APP_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CCLogger.log(TAG, "onCreate", "creating the app database");
        for (String statement : CREATE_APP_TABLES) {
            // Statements run in array order inside the open helper's creation call.
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far; the statements are idempotent.
        onCreate(db);
    }

    public static String getEventDBFullPathForOid(String oid) {
        // Places the event file in the app's database directory, under the name
        // StorageManager.getEventDBName gives for that oid.
        return ApplicationDelegate.getContext().getDatabasePath(StorageManager.getEventDBName(oid)).getAbsolutePath();
    }
}
