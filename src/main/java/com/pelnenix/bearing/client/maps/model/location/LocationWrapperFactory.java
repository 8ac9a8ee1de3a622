package com.pelnenix.bearing.client.maps.model.location;

import android.database.Cursor;

/**
 * Builds the location objects the map shows.
 */
public class LocationWrapperFactory {
    private static final String TAG = LocationWrapperFactory.class.getSimpleName();

    /**
     * The location at the cursor's row; the cursor must have the columns oid, name, x and y.
     */
    public static BaseLocation fromCursor(Cursor cursor) {
        return new BaseLocation(
                cursor.getString(cursor.getColumnIndexOrThrow("oid")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("x")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("y")));
    }

    /**
     * A named point on a map (row of the event database's locations table).
     */
    public static class BaseLocation {
        private final String oid;
        private final String name;
        private final double x;
        private final double y;

        public BaseLocation(String oid, String name, double x, double y) {
            this.oid = oid;
            this.name = name;
            this.x = x;
            this.y = y;
        }

        public String getOid() {
            return oid;
        }

        public String getName() {
            return name;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
