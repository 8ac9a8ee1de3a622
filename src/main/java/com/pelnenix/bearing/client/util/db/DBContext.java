package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

/**
 * A concrete database to work on. EventDb names one event's database by the event oid.
 */
public abstract class DBContext {

    public abstract DBContextType getType();

    public static class EventDb extends DBContext {

        private final String oid;

        public EventDb(String oid) {
            this.oid = oid;
        }

        public String getOid() {
            return oid;
        }

        @Override
        public DBContextType getType() {
            return DBContextType.EVENT;
        }
    }
}
