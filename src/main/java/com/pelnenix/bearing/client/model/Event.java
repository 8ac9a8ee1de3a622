package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the directory (app table events). The server's JSON is kept in the column json too,
 * so toJSON() gives back fields this class does not know. The EVENT database is the selected
 * event's database.
 */
public class Event extends SyncObject implements Parcelable {
    private static final String TAG = Event.class.getSimpleName();


    private static final String[] STRING_FIELDS = {
            "oid", "name", "short_name", "start_date", "database_url", "game_settings_url"
    };
    private static final String[] BOOLEAN_FIELDS = {"is_preview", "invite_only"};

    private static volatile Event selectedEvent;

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public Event() {
        super("events", DBContextType.APP);
    }

    protected Event(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * is_downloaded is not part of the server's JSON, so saving a parsed event keeps the stored flag.
     */
    public static Event fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        Event event = new Event();
        for (String field : STRING_FIELDS) {
            if (json.has(field) && !json.isNull(field)) {
                event.put(field, json.optString(field));
            }
        }
        for (String field : BOOLEAN_FIELDS) {
            event.putBoolean(field, json.optBoolean(field, false));
        }
        event.put("json", json.toString());
        return event;
    }

    /**
     * The stored server JSON with the current field values written over it.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        String stored = getString("json");
        if (stored != null) {
            try {
                json = new JSONObject(stored);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "toJSON", "stored json is not valid: " + stored);
            }
        }
        if (json == null) {
            json = new JSONObject();
        }
        try {
            for (String field : STRING_FIELDS) {
                String value = getString(field);
                if (value != null) {
                    json.put(field, value);
                }
            }
            for (String field : BOOLEAN_FIELDS) {
                json.put(field, getBoolean(field));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", "unable to build the event JSON", e);
        }
        return json;
    }

    public String getName() {
        return getString("name");
    }

    public String getShortName() {
        return getString("short_name");
    }

    public Date getStartDate() {
        return DateUtility.stringToDate(getString("start_date"));
    }

    public boolean isPreview() {
        return getBoolean("is_preview");
    }

    public boolean isInviteOnly() {
        return getBoolean("invite_only");
    }

    public boolean isDownloaded() {
        return getBoolean("is_downloaded");
    }

    public void setDownloaded(boolean downloaded) {
        putBoolean("is_downloaded", downloaded);
    }

    public String getDatabaseUrl() {
        return getString("database_url");
    }

    public String getGameSettingsUrl() {
        return getString("game_settings_url");
    }

    /** "S" for the server. */
    public void setUpdatedBy(String updatedBy) {
        put("updated_by", updatedBy);
    }

    /**
     * Selects the stored event with this oid; null clears the selection. An oid that is not
     * stored (yet) is still selected, as an event that knows only its oid.
     */
    public static void setSelectedEvent(String oid) {
        if (oid == null) {
            selectedEvent = null;
            return;
        }
        Event event = findFirstByOid(Event.class, oid);
        if (event == null) {
            CCLogger.warn(TAG, "setSelectedEvent", "event " + oid + " is not stored; selecting it by oid only");
            event = new Event();
            event.put("oid", oid);
        }
        selectedEvent = event;
    }

    public static void setSelectedEvent(Event event) {
        selectedEvent = event;
    }

    public static void setSelectedEvent(JSONObject eventJSON) {
        selectedEvent = fromJSON(eventJSON);
    }

    public static Event getSelectedEvent() {
        return selectedEvent;
    }

    public static JSONObject getSelectedEventJSON() {
        Event event = selectedEvent;
        return event == null ? null : event.toJSON();
    }

    public static String getSelectedEventOid() {
        Event event = selectedEvent;
        return event == null ? null : event.getOid();
    }
}
