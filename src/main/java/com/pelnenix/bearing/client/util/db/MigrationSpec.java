package com.pelnenix.bearing.client.util.db;

/**
 * The statements that bring an event database up to date. Every statement is idempotent, so a
 * spec can run on a fresh download as well as on a database it already ran on.
 * <p>
 * The default spec creates the tables the app itself fills (feeds, event actions, bookmarks,
 * reminders). NativeSpec makes sure the tables the server ships exist, so queries on an older or
 * partial download do not fail.
 */
public class MigrationSpec {

    private static final String[] APP_TABLES = {
            "CREATE TABLE IF NOT EXISTS feed_items ("
                    + "pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, verb TEXT, published TEXT, actor TEXT, "
                    + "object TEXT, target TEXT, created_at TEXT, updated_at TEXT)",
            "CREATE TABLE IF NOT EXISTS unfiltered_feed_items ("
                    + "pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, verb TEXT, published TEXT, actor TEXT, "
                    + "object TEXT, target TEXT, created_at TEXT, updated_at TEXT)",
            "CREATE TABLE IF NOT EXISTS event_actions ("
                    + "pk INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, action TEXT, url TEXT, created_at TEXT)",
            "CREATE TABLE IF NOT EXISTS bookmarks (location_oid TEXT)",
            "CREATE TABLE IF NOT EXISTS reminders (location_oid TEXT)"
    };

    protected String[] getStatements() {
        return APP_TABLES;
    }

    public static class NativeSpec extends MigrationSpec {

        private static final String[] NATIVE_TABLES = {
                "CREATE TABLE IF NOT EXISTS launch_items ("
                        + "oid TEXT, name TEXT, url TEXT, is_locked INTEGER, position INTEGER)",
                "CREATE TABLE IF NOT EXISTS attendees ("
                        + "oid TEXT, ident TEXT, ordered_display_name TEXT, job_title TEXT, organization_name TEXT, icon_url TEXT)",
                "CREATE TABLE IF NOT EXISTS maps (oid TEXT, name TEXT, image_url TEXT)",
                "CREATE TABLE IF NOT EXISTS locations ("
                        + "oid TEXT, map_oid TEXT, name TEXT, x REAL, y REAL, persisted INTEGER)"
        };

        @Override
        protected String[] getStatements() {
            return NATIVE_TABLES;
        }
    }
}
