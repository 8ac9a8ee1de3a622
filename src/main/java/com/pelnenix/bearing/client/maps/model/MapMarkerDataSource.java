/*
 * Builds one SQL query per load over the event database's locations table, from one of three
 * exclusive modes: a name search, a list of oids, or a filter mode. load, reload, both search
 * methods and applyFilter set the mode fields, then query assembles WHERE clauses with bound
 * arguments, reads the rows, and passes them to report, which turns the result into delegate
 * calls. The map, the filter and the search survive parceling, so a restored source can reload the
 * same query.
 */
package com.pelnenix.bearing.client.maps.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the locations of one map from the event database, by filter or by search, on the calling
 * thread, and reports them to its delegate.
 */
public class MapMarkerDataSource implements Parcelable {
    private static final String TAG = MapMarkerDataSource.class.getSimpleName();

    public interface MapMarkerDataSourceDelegate {
        void onReceiveResults(LocationWrapperFactory.BaseLocation... locations);

        /** Nothing more comes until the next load. */
        void onNoMoreResults(boolean searchMode);

        void onNoResults();
    }

    private final Map map;
    private MapMarkerDataSourceDelegate delegate;
    private MapFilterMode filterMode = MapFilterMode.NONE;
    /**
     * At most one of searchText and searchOids is non-null, since every method that sets one
     * clears the other; with both null the filter mode applies.
     */
    private String searchText;
    private String[] searchOids;

    public MapMarkerDataSource(Map map) {
        this.map = map;
    }

    public void setDelegate(MapMarkerDataSourceDelegate delegate) {
        this.delegate = delegate;
    }

    /** Sets the filter of the next load and ends any search. */
    public MapMarkerDataSource applyFilter(MapFilterMode mode) {
        // A null mode becomes NONE, so query's switch never sees null.
        filterMode = mode != null ? mode : MapFilterMode.NONE;
        searchText = null;
        searchOids = null;
        return this;
    }

    public void load() {
        searchText = null;
        searchOids = null;
        query();
    }

    /**
     * Unlike load, keeps any search, so it repeats the last query, whether filter or search.
     */
    public void reload() {
        query();
    }

    public void search(String text) {
        // Null text becomes "", which still counts as search mode and, as LIKE "%%", matches every
        // location with a non-null name.
        searchText = text != null ? text : "";
        searchOids = null;
        query();
    }

    /** The given locations (BaseLocation objects or location oids), as stored now. */
    public void search(Object[] locations) {
        List<String> oids = new ArrayList<String>();
        if (locations != null) {
            for (Object location : locations) {
                if (location instanceof LocationWrapperFactory.BaseLocation) {
                    oids.add(((LocationWrapperFactory.BaseLocation) location).getOid());
                } else if (location != null) {
                    // Entries that are not locations are taken by their toString, so plain oid
                    // strings pass through; nulls are skipped, and a null array gives an empty oid
                    // list.
                    oids.add(location.toString());
                }
            }
        }
        searchText = null;
        searchOids = oids.toArray(new String[oids.size()]);
        query();
    }

    private void query() {
        // Worked out before the query because report must tell a search with no hits from an empty
        // filter result.
        boolean searchMode = searchText != null || searchOids != null;
        List<String> where = new ArrayList<String>();
        List<String> args = new ArrayList<String>();

        if (map != null && map.getOid() != null) {
            where.add("map_oid = ?");
            args.add(map.getOid());
        }

        if (searchText != null) {
            where.add("name LIKE ?");
            // Example: "caf" becomes "%caf%", which SQLite's LIKE matches against "Cafe" as well,
            // since it ignores ASCII case.
            args.add("%" + searchText + "%");
        } else if (searchOids != null) {
            StringBuilder placeholders = new StringBuilder();
            for (String oid : searchOids) {
                // Example: oids {"a","b"} give "?,?" and add both after the map oid in args, so
                // the placeholders line up with their arguments.
                placeholders.append(placeholders.length() == 0 ? "?" : ",?");
                args.add(oid);
            }
            // "oid IN ()" is not SQL; no oids match nothing.
            where.add(searchOids.length == 0 ? "0" : "oid IN (" + placeholders + ")");
        } else {
            // NONE keeps persisted locations, BOOKMARKS and REMINDERS keep locations whose oid
            // appears in those tables, and ALL adds no condition, leaving only the map restriction
            // if there is one.
            switch (filterMode) {
                case NONE:
                    where.add("persisted = 1");
                    break;
                case BOOKMARKS:
                    where.add("oid IN (SELECT location_oid FROM bookmarks)");
                    break;
                case REMINDERS:
                    where.add("oid IN (SELECT location_oid FROM reminders)");
                    break;
                case ALL:
                default:
                    break;
            }
        }

        // Example: with a map oid and filter NONE this gives "SELECT oid, name FROM locations
        // WHERE map_oid = ? AND persisted = 1 ORDER BY name".
        String sql = "SELECT oid, name FROM locations"
                + (where.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", where))
                + " ORDER BY name";
        report(readLocations(sql, args.toArray(new String[args.size()])), searchMode);
    }

    private static List<LocationWrapperFactory.BaseLocation> readLocations(String sql, String[] args) {
        List<LocationWrapperFactory.BaseLocation> locations = new ArrayList<LocationWrapperFactory.BaseLocation>();
        Cursor cursor = null;
        try {
            // A SQLiteException is logged and yields the rows read so far, possibly none, so a
            // failed query reaches report as an empty or partial result.
            cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                    .rawQuery(DBContext.DBContextType.EVENT, sql, args);
            while (cursor != null && cursor.moveToNext()) {
                locations.add(LocationWrapperFactory.fromCursor(cursor));
            }
        } catch (SQLiteException e) {
            CCLogger.error(TAG, "readLocations", "Unable to read locations", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return locations;
    }

    private void report(List<LocationWrapperFactory.BaseLocation> locations, boolean searchMode) {
        if (delegate == null) {
            return;
        }
        // Rows give onReceiveResults, then onNoMoreResults with the mode; no rows in search mode
        // give only onNoResults; no rows otherwise give onNoMoreResults(false).
        if (!locations.isEmpty()) {
            delegate.onReceiveResults(locations.toArray(new LocationWrapperFactory.BaseLocation[locations.size()]));
            delegate.onNoMoreResults(searchMode);
        } else if (searchMode) {
            delegate.onNoResults();
        } else {
            delegate.onNoMoreResults(false);
        }
    }

    /* Parcelable: the map, the filter and the current search; not the delegate. */

    protected MapMarkerDataSource(Parcel in) {
        map = in.readParcelable(Map.class.getClassLoader());
        // Reads the fields in the order writeToParcel writes them, with the filter carried as its
        // enum name.
        filterMode = MapFilterMode.valueOf(in.readString());
        searchText = in.readString();
        // createStringArray returns null when a null array was written, so a source with no oid
        // search comes back without one.
        searchOids = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(map, flags);
        out.writeString(filterMode.name());
        out.writeString(searchText);
        out.writeStringArray(searchOids);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MapMarkerDataSource> CREATOR = new Parcelable.Creator<MapMarkerDataSource>() {
        @Override
        public MapMarkerDataSource createFromParcel(Parcel in) {
            return new MapMarkerDataSource(in);
        }

        @Override
        public MapMarkerDataSource[] newArray(int size) {
            return new MapMarkerDataSource[size];
        }
    };
}
