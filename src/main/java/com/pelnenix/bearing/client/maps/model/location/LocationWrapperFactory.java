/*
 * Turns query rows with oid and name columns into immutable BaseLocation values.
 */
package com.pelnenix.bearing.client.maps.model.location;

import android.database.Cursor;

public class LocationWrapperFactory {

    /**
     * Reads only the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException
     * if the query lacks either column.
     */
    public static BaseLocation fromCursor(Cursor cursor) {
        return new BaseLocation(
                cursor.getString(cursor.getColumnIndexOrThrow("oid")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")));
    }

    /** A named point on a map (row of the event database's locations table). */
    public static class BaseLocation {
        private final String oid;
        private final String name;

        public BaseLocation(String oid, String name) {
            this.oid = oid;
            this.name = name;
        }

        public String getOid() {
            return oid;
        }

        public String getName() {
            return name;
        }
    }
}
