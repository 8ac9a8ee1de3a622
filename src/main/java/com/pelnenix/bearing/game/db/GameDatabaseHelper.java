/*
 * Creates and upgrades the SQLite file game.db that holds the game tables: four settings tables
 * keyed by event_oid and three player tables. onCreate builds all seven tables; onUpgrade drops
 * every name listed in TABLES and calls onCreate again, so TABLES has to name each table onCreate
 * creates.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.util.CCLogger;

/**
 * The game database behind GameContentProvider. NOT NULL and UNIQUE constraints make a bad row fail
 * its insert, so the provider's bulk insert rolls the whole batch back.
 */
public class GameDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = GameDatabaseHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "game.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which wipes all
     * game data, player progress included.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Kept in step with onCreate: a table missing here would survive an upgrade, and the following
     * CREATE TABLE would fail because it already exists.
     */
    private static final String[] TABLES = {
            "achievements", "categories", "game_info", "rule_actions",
            "player_progress", "player", "player_actions"
    };

    public GameDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (event_oid, uid) lets the same achievement uid exist in different events but
        // rejects a repeated uid within one event's settings.
        db.execSQL("CREATE TABLE achievements ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid TEXT NOT NULL, "
                + "event_oid TEXT NOT NULL, "
                + "category_uid TEXT, "
                + "name TEXT NOT NULL, "
                + "description TEXT, "
                + "points INTEGER NOT NULL DEFAULT 0, "
                + "total INTEGER NOT NULL DEFAULT 1, "
                + "UNIQUE (event_oid, uid))");

        db.execSQL("CREATE TABLE categories ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid TEXT NOT NULL, "
                + "event_oid TEXT NOT NULL, "
                + "name TEXT, "
                + "UNIQUE (event_oid, uid))");

        // event_oid is UNIQUE here, so an event has at most one game_info row, and a second insert
        // for the same event fails.
        db.execSQL("CREATE TABLE game_info ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_oid TEXT NOT NULL UNIQUE, "
                + "name TEXT)");

        // "trigger" is an SQLite keyword that is still accepted as a column name.
        db.execSQL("CREATE TABLE rule_actions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid TEXT NOT NULL, "
                + "event_oid TEXT NOT NULL, "
                + "achievement_uid TEXT NOT NULL, "
                + "trigger TEXT NOT NULL, "
                + "UNIQUE (event_oid, uid))");

        // The pair (player_id, achievement_uid) keeps one counter per achievement per player;
        // total is copied from the achievement so completion can be judged from this row alone.
        db.execSQL("CREATE TABLE player_progress ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "player_id INTEGER NOT NULL, "
                + "event_oid TEXT NOT NULL, "
                + "achievement_uid TEXT NOT NULL, "
                + "completed INTEGER NOT NULL DEFAULT 0, "
                + "total INTEGER NOT NULL DEFAULT 1, "
                + "UNIQUE (player_id, achievement_uid))");

        // Nothing here limits is_current 1 to one row per event; readers that order by _id take
        // the lowest.
        db.execSQL("CREATE TABLE player ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_oid TEXT NOT NULL, "
                + "is_current INTEGER NOT NULL DEFAULT 0, "
                + "score INTEGER NOT NULL DEFAULT 0)");

        // One row per recorded trigger, with created_at stored as text.
        db.execSQL("CREATE TABLE player_actions ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "player_id INTEGER NOT NULL, "
                + "event_oid TEXT NOT NULL, "
                + "trigger TEXT NOT NULL, "
                + "created_at TEXT NOT NULL)");
    }

    /**
     * There is only one version so far; a later one drops and recreates every table, and the
     * settings come again with the next event download.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CCLogger.warn(TAG, "onUpgrade", "Recreating the game database " + oldVersion + " -> " + newVersion);
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
