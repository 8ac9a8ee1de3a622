/*
 * Records user actions for an event as rows in the event database: an access of the selected
 * event, or the launch of a menu item together with its url. Both public methods go through save,
 * which stamps each row with the current time formatted in UTC and inserts it directly.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;

import java.util.Date;

/**
 * Rows of the event database table event_actions. The ContentResolver parameters are unused: the
 * rows go straight to the event database.
 */
public class EventAction {
    private static final String TAG = EventAction.class.getSimpleName();

    private static final String TABLE_NAME = "event_actions";

    private static final String ACTION_ACCESS = "access";
    private static final String ACTION_LAUNCH_ITEM = "launch_item";

    public static void saveEventAccess(ContentResolver contentResolver) {
        String eventOid = Event.getSelectedEventOid();
        // With no event selected, nothing is written and only a warning is logged, since every row
        // needs an event oid.
        if (eventOid == null) {
            CCLogger.warn(TAG, "saveEventAccess", "no selected event");
            return;
        }
        save(eventOid, ACTION_ACCESS, null);
    }

    public static void saveEventActionForLaunchItem(String eventOid, String url, ContentResolver contentResolver) {
        save(eventOid, ACTION_LAUNCH_ITEM, url);
    }

    private static void save(String eventOid, String action, String url) {
        ContentValues values = new ContentValues();
        values.put("event_oid", eventOid);
        values.put("action", action);
        // For an access the url is null, so that column gets NULL.
        values.put("url", url);
        values.put("created_at", SyncDateHelper.formatForDB(new Date(), DateFormatterConstants.UTC_TZ));
        long rowId = StorageManager.getInstance().getDatabaseQueryHelper().insert(DBContextType.EVENT, TABLE_NAME, null, values);
        // A row id of -1 counts as failure; it is logged, not thrown, so callers never learn of
        // it.
        if (rowId == -1) {
            CCLogger.warn(TAG, "save", "unable to record " + action + " for event " + eventOid);
        }
    }
}
