/*
 * Loads Attendee records off the main thread through SyncObject.findAll, sorted by
 * ordered_display_name and optionally limited to one oid. Each record becomes a JSONObject row of
 * five string fields for a list. load() starts an AsyncTask whose onPostExecute passes the result
 * to setAttendees on the main thread, which replaces both lists and calls notifyModelChanged. The
 * two lists stay parallel: the row at position i belongs to the attendee at position i, so size,
 * getItem, hasNameOnly and getAttendee agree on indices.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected event's attendees by name, as JSONObject rows.
 */
public class AttendeeListModel extends Model<List<Object>> {
    private static final String TAG = AttendeeListModel.class.getSimpleName();

    /**
     * The columns copied into each row, in this order; a null value is stored as an empty string,
     * so a row never holds JSON null.
     */
    private static final String[] KEYS = {"ordered_display_name", "job_title", "organization_name", "icon_url", "oid"};

    private final String attendeeOid;
    /**
     * Both lists are replaced as a whole in setAttendees and never changed in place; they start
     * empty, so size() is 0 before the first load finishes.
     */
    private List<Attendee> attendees = new ArrayList<Attendee>();
    private List<JSONObject> rows = new ArrayList<JSONObject>();

    public AttendeeListModel() {
        this(null);
    }

    /** Only the attendee with that oid (all attendees when it is empty). */
    public AttendeeListModel(String attendeeOid) {
        this.attendeeOid = attendeeOid;
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position such as -1 or size() gives null instead of throwing.
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    /**
     * True only when both job_title and organization_name are empty, e.g. a row built from an
     * attendee with neither set; an out-of-range position gives false, since getItem then returns
     * null.
     */
    public boolean hasNameOnly(int position) {
        Object item = getItem(position);
        if (!(item instanceof JSONObject)) {
            return false;
        }
        JSONObject row = (JSONObject) item;
        return TextUtils.isEmpty(row.optString("job_title")) && TextUtils.isEmpty(row.optString("organization_name"));
    }

    public Attendee getAttendee(int position) {
        return position >= 0 && position < attendees.size() ? attendees.get(position) : null;
    }

    public void load() {
        // Each call starts a separate task on the shared thread pool; overlapping loads each
        // deliver a result, and whichever finishes last sets the model.
        new AsyncTask<Void, Void, List<Attendee>>() {
            @Override
            protected List<Attendee> doInBackground(Void... params) {
                if (TextUtils.isEmpty(attendeeOid)) {
                    return SyncObject.findAll(Attendee.class, null, null, "ordered_display_name");
                }
                return SyncObject.findAll(Attendee.class, "oid = ?", new String[]{attendeeOid}, "ordered_display_name");
            }

            @Override
            protected void onPostExecute(List<Attendee> loaded) {
                setAttendees(loaded);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the main thread from onPostExecute. A null result clears the model. If a put throws
     * JSONException, that row and its attendee are both left out, which keeps the two lists the
     * same length.
     */
    private void setAttendees(List<Attendee> loaded) {
        List<Attendee> newAttendees = new ArrayList<Attendee>();
        List<JSONObject> newRows = new ArrayList<JSONObject>();
        if (loaded != null) {
            for (Attendee attendee : loaded) {
                JSONObject row = new JSONObject();
                try {
                    for (String key : KEYS) {
                        String value = attendee.getString(key);
                        row.put(key, value == null ? "" : value);
                    }
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "setAttendees", "Unable to build the row of " + attendee.getOid());
                    continue;
                }
                newAttendees.add(attendee);
                newRows.add(row);
            }
        }
        // Both fields are set before the single notification, so listeners never see the lists out
        // of step.
        attendees = newAttendees;
        rows = newRows;
        notifyModelChanged();
    }
}
