/*
 * Holds the signed-in user as a lazily created singleton backed by one row of the app database's
 * user table. getInstance loads the stored row once. updateSynchronously fetches the user from the
 * server, and updateFromJSON replaces the fields and rewrites the row; clear wipes both. The
 * fields are read and written under the instance lock. The known event oids decide which preview
 * events count as dissociated and may be deleted.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, as the server last described it. Kept as the single row of the app table
 * user and loaded from there on first use.
 */
public class User {
    private static final String TAG = User.class.getSimpleName();

    private static final String TABLE_NAME = "user";

    private static User instance;

    private String oid;
    private String displayName;
    private String iconUrl;
    private boolean admin;
    // null until the server told which events the user belongs to
    private List<String> eventOids;

    private User() {
    }

    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
            // load runs before getInstance returns the new instance; without a stored row the
            // fields stay null and admin stays false.
            instance.load();
        }
        return instance;
    }

    public synchronized String displayName() {
        return displayName;
    }

    public synchronized ILoadable getUserIcon() {
        // Without an icon url there is nothing to load, so null is returned.
        if (StringUtility.isNullOrEmpty(iconUrl)) {
            return null;
        }
        return new ListLoadable(this, iconUrl, DBContextType.APP, false);
    }

    public synchronized boolean isAdminAtAppLevel() {
        return admin;
    }

    /** Blocking; a failed request keeps the stored user. */
    public void updateSynchronously() {
        // When signed out, no request is made and the stored user stays as it was.
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }
        // The access token is url-encoded into the query string.
        String url = CompassUriBuilder.getBaseUrl() + "v3/user?access_token="
                + Uri.encode(AuthenticationHelper.getLocalAccessToken());
        JSONObject json = CompassHttpResult.getJSON(url);
        // A null result leaves the fields and the stored row unchanged.
        if (json != null) {
            updateFromJSON(json);
        }
    }

    /**
     * Takes the user from {"user":{"oid","display_name","icon_url","is_admin","event_oids":[...]}}
     * (or from the inner object itself) and stores it.
     */
    private synchronized void updateFromJSON(JSONObject json) {
        JSONObject user = json.optJSONObject("user");
        if (user == null) {
            // Accepts both the wrapped answer and the bare user object.
            user = json;
        }
        // optString maps JSON null and missing keys to Java null, where JSONObject.optString would
        // give the text "null" for a JSON null.
        oid = optString(user, "oid");
        displayName = optString(user, "display_name");
        iconUrl = optString(user, "icon_url");
        admin = user.optBoolean("is_admin", false);
        JSONArray oids = user.optJSONArray("event_oids");
        // After an update this is always a list, even without event_oids, so the user's events
        // count as known. An empty array makes every preview event dissociated.
        eventOids = new ArrayList<String>();
        if (oids != null) {
            for (int i = 0; i < oids.length(); i++) {
                eventOids.add(oids.optString(i));
            }
        }
        // Runs while this synchronized method holds the instance lock.
        save();
    }

    /**
     * Preview events in the app database that the user no longer belongs to. 0 while the user's
     * events are not known.
     */
    public int getDissociatedPreviewEventsCount() {
        return getDissociatedPreviewEventOids().size();
    }

    /** Tells the event list ("com.pelnenix.eventDataChanged") when it deleted an event. */
    public void deleteDissociatedPreviewEvents() {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        int deleted = 0;
        // Each event is deleted by oid from the app database's events table. The counts are summed
        // so that one broadcast covers every deletion.
        for (String eventOid : getDissociatedPreviewEventOids()) {
            deleted += helper.delete(DBContextType.APP, "events", "oid = ?", new String[]{eventOid});
        }
        // Nothing deleted means no broadcast; that includes the case where the user's events are
        // unknown.
        if (deleted > 0) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .sendBroadcast(new Intent("com.pelnenix.eventDataChanged"));
        }
    }

    public synchronized void clear() {
        oid = null;
        displayName = null;
        iconUrl = null;
        admin = false;
        eventOids = null;
        // Removing the row means a later load finds no stored user.
        StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContextType.APP, TABLE_NAME);
    }

    private List<String> getDissociatedPreviewEventOids() {
        Set<String> memberOf;
        // The oids are copied under the lock and the database is queried outside it, so the query
        // does not hold the user lock.
        synchronized (this) {
            if (eventOids == null) {
                return new ArrayList<String>();
            }
            memberOf = new HashSet<String>(eventOids);
        }
        List<String> dissociated = new ArrayList<String>();
        // Selects rows with is_preview = 1. For example, preview events A and B with eventOids [A]
        // give [B].
        for (Event event : SyncObject.findAll(Event.class, "is_preview = 1", null, null)) {
            // Events without an oid are skipped, since they could not be deleted by oid.
            if (event.getOid() != null && !memberOf.contains(event.getOid())) {
                dissociated.add(event.getOid());
            }
        }
        return dissociated;
    }

    // Caller holds this.
    private void load() {
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContextType.APP, false,
                TABLE_NAME, null, null, null, null, null, null, "1");
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                oid = values.getAsString("oid");
                displayName = values.getAsString("display_name");
                iconUrl = values.getAsString("icon_url");
                Boolean isAdmin = values.getAsBoolean("is_admin");
                admin = isAdmin != null && isAdmin;
                // A NULL event_oids column keeps eventOids null, so the user's events stay
                // unknown.
                eventOids = parseOids(values.getAsString("event_oids"));
            }
        } finally {
            cursor.close();
        }
    }

    // Caller holds this.
    private void save() {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("display_name", displayName);
        values.put("icon_url", iconUrl);
        values.put("is_admin", admin ? 1 : 0);
        // Stored as JSON array text, which parseOids reads back. Null stays NULL, so unknown
        // events stay unknown after a reload.
        values.put("event_oids", eventOids == null ? null : new JSONArray(eventOids).toString());
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        synchronized (StorageManager.getMutexObject(DBContextType.APP)) {
            // The delete and insert run under the app mutex, keeping the table at one row for
            // writers using that lock.
            helper.deleteAll(DBContextType.APP, TABLE_NAME);
            helper.insert(DBContextType.APP, TABLE_NAME, null, values);
        }
    }

    private static List<String> parseOids(String json) {
        if (json == null) {
            return null;
        }
        List<String> oids = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                oids.add(array.optString(i));
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "parseOids", "stored event oids are not valid: " + json);
        }
        return oids;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, and both give null.
        return json.isNull(key) ? null : json.optString(key);
    }
}
