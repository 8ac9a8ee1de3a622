package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

/**
 * A map of the event venue: a name and the url of its image.
 */
public class Map extends SyncObject implements Parcelable {
    private static final String TABLE_NAME = "maps";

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
        super();
    }

    protected Map(Parcel in) {
        super();
        ContentValues parceled = in.readParcelable(ContentValues.class.getClassLoader());
        if (parceled != null) {
            values = parceled;
        }
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected DBContextType getDBContextType() {
        return DBContextType.EVENT;
    }

    public String getName() {
        return getString("name");
    }

    public String getImageUrl() {
        return getString("image_url");
    }

    public static Map findFirstMap() {
        return findFirst(Map.class, null, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }
}
