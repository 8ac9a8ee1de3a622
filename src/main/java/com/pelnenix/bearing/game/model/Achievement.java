/*
 * Reads an event's achievement definitions from the game provider's achievements table into
 * immutable objects. load and loadAll both go through query, which builds one Achievement per
 * cursor row.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.database.Cursor;

import com.pelnenix.bearing.game.content.GameContentProvider;

import java.util.ArrayList;
import java.util.List;

public class Achievement {
    /**
     * The constructor reads columns by position, so this order must match its getString and getInt
     * indexes.
     */
    private static final String[] COLUMNS = {"uid", "name", "description", "points", "total"};

    private final String uid;
    private final String name;
    private final String description;
    private final int points;
    private final int total;

    private Achievement(Cursor cursor) {
        uid = cursor.getString(0);
        name = cursor.getString(1);
        description = cursor.getString(2);
        points = cursor.getInt(3);
        total = cursor.getInt(4);
    }

    public static Achievement load(ContentResolver resolver, String eventOid, String uid) {
        List<Achievement> found = query(resolver, "event_oid = ? AND uid = ?", new String[]{eventOid, uid});
        // UNIQUE (event_oid, uid) in the table allows at most one match; an empty result gives
        // null.
        return found.isEmpty() ? null : found.get(0);
    }

    /** In the order of the game settings. */
    public static List<Achievement> loadAll(ContentResolver resolver, String eventOid) {
        return query(resolver, "event_oid = ?", new String[]{eventOid});
    }

    private static List<Achievement> query(ContentResolver resolver, String selection, String[] args) {
        List<Achievement> achievements = new ArrayList<>();
        // A null resolver or any null selection argument gives an empty list without querying.
        if (resolver == null) {
            return achievements;
        }
        for (String arg : args) {
            if (arg == null) {
                return achievements;
            }
        }
        // Sorting by the autoincrement _id returns rows in the order they were inserted.
        Cursor cursor = resolver.query(GameContentProvider.getUri("achievements"), COLUMNS, selection, args, "_id");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    achievements.add(new Achievement(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return achievements;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPoints() {
        return points;
    }

    public int getTotal() {
        return total;
    }
}
