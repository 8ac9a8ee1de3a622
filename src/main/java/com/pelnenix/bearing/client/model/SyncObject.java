/*
 * Generic row storage for models. Each instance holds one row's columns in values, and the table
 * and database passed to its constructor decide where save writes. The static finders build the
 * given class by reflection to learn its table. They then query with an optional selection, order
 * and limit and copy each cursor row into an instance. Saving and parceling both work on the same
 * values map, so a parceled object carries its whole row.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the stored models: one table row held in a ContentValues whose keys are the column
 * names. Subclasses need a public no-arg constructor that names their table and database: the
 * static finders use it to learn both. The Parcelable ones take describeContents and writeToParcel
 * from here.
 */
public abstract class SyncObject {
    private static final String TAG = SyncObject.class.getSimpleName();

    private final String tableName;
    private final DBContextType dbContextType;
    /**
     * Not final because readFromParcel swaps in the parceled map.
     */
    protected ContentValues values = new ContentValues();

    protected SyncObject(String tableName, DBContextType dbContextType) {
        this.tableName = tableName;
        this.dbContextType = dbContextType;
    }

    /** Takes the values that writeToParcel wrote. */
    protected void readFromParcel(Parcel in) {
        ContentValues parceled = in.readParcelable(ContentValues.class.getClassLoader());
        // A null parcelable keeps the empty map created with the object.
        if (parceled != null) {
            values = parceled;
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }

    public String getOid() {
        return getString("oid");
    }

    public String getString(String key) {
        return values.getAsString(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    /** False when missing or null; 0/1 and "true"/"false" are understood. */
    protected boolean getBoolean(String key) {
        Boolean value = values.getAsBoolean(key);
        return value != null && value;
    }

    protected void putBoolean(String key, boolean value) {
        // Stored as 1/0, which getBoolean reads back and SQL filters such as is_preview = 1 match.
        values.put(key, value ? 1 : 0);
    }

    /** Updates the row with this oid, or inserts one when there is none (or no oid). */
    public boolean save() {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        // The update-or-insert runs under the database's mutex, so two saves of one oid by writers
        // sharing that lock cannot both insert. For example, oid "a" with no row updates 0 rows
        // and falls through to insert, and a null oid always inserts.
        synchronized (StorageManager.getMutexObject(dbContextType)) {
            String oid = getOid();
            if (oid != null && helper.update(dbContextType, tableName, values, "oid = ?", new String[]{oid}) > 0) {
                return true;
            }
            return helper.insert(dbContextType, tableName, null, values) != -1;
        }
    }

    public static <T extends SyncObject> T findFirstByOid(Class<T> cls, String oid) {
        return findFirstByField(cls, "oid", oid);
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> cls, String field, String value) {
        // A null field or value returns null without querying, since a bound null in "= ?" would
        // match no row.
        if (field == null || value == null) {
            return null;
        }
        // The field name is joined into the SQL text; only the value is bound as an argument.
        return findFirst(cls, field + " = ?", new String[]{value}, null);
    }

    protected static <T extends SyncObject> T findFirst(Class<T> cls, String selection, String[] args, String orderBy) {
        // Limit "1" keeps the list at zero or one element.
        List<T> found = find(cls, selection, args, orderBy, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends SyncObject> List<T> findAll(Class<T> cls, String selection, String[] args, String orderBy) {
        return find(cls, selection, args, orderBy, null);
    }

    private static <T extends SyncObject> List<T> find(Class<T> cls, String selection, String[] args, String orderBy, String limit) {
        List<T> result = new ArrayList<T>();
        // The prototype is built first to read tableName and dbContextType, and is then reused as
        // the first result.
        T prototype = newInstance(cls);
        // A class whose no-arg constructor cannot be called yields an empty list instead of an
        // exception.
        if (prototype == null) {
            return result;
        }
        SyncObject table = prototype;
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(table.dbContextType, false,
                table.tableName, null, selection, args, null, null, orderBy, limit);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                // Every row after the first gets a fresh instance; with two rows, the prototype
                // becomes element 0 and a new object becomes element 1.
                T object = result.isEmpty() ? prototype : newInstance(cls);
                // Copies the current row's columns into the object's values, keyed by column name.
                DatabaseQueryHelper.cursorRowToContentValues(cursor, object.values);
                result.add(object);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static <T extends SyncObject> T newInstance(Class<T> cls) {
        try {
            // Any reflective failure, including a constructor that throws, is logged and turned
            // into null.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            CCLogger.error(TAG, "newInstance", "no public no-arg constructor in " + cls.getName(), e);
            return null;
        }
    }
}
