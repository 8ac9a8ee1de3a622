/*
 * Wraps one row of the event database's maps table as a parcelable SyncObject. The no-arg
 * constructor names the table. The parcel constructor first runs it and then fills values through
 * readFromParcel. The getters read columns by name.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

/**
 * A map of the event venue: a name and the url of its image.
 */
public class Map extends SyncObject implements Parcelable {

    public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {
        @Override
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        @Override
        public Map[] newArray(int size) {
            return new Map[size];
        }
    };

    public Map() {
        super("maps", DBContextType.EVENT);
    }

    protected Map(Parcel in) {
        this();
        readFromParcel(in);
    }

    public String getName() {
        return getString("name");
    }

    public String getImageUrl() {
        return getString("image_url");
    }

    public static Map findFirstMap() {
        // With no selection and no order, this returns whichever row the database gives first, or
        // null when the table is empty.
        return findFirst(Map.class, null, null, null);
    }
}
