/*
 * Holds the selected event's activity feed for a list, loaded in two steps by one background task.
 * LoadTask first reads the stored FeedItems for the model's Type, sorts them and publishes them so
 * the list fills at once. Then fetchFromServer requests the event's feed, saves each item and
 * returns a new sorted list that replaces the stored one. Each update goes through setItems, which
 * swaps the list and notifies listeners on the main thread.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The selected event's activity feed, newest first: the stored items at once, then the server's
 * feed, which is stored too.
 */
public class SocialWallModel extends Model<List<FeedItem>> {
    private static final String TAG = SocialWallModel.class.getSimpleName();

    public enum Type {
        FILTERED, UNFILTERED
    }

    /**
     * Chooses which stored items are read and the type that each fetched item is saved under.
     */
    private final Type type;
    private List<FeedItem> items = new ArrayList<FeedItem>();

    public SocialWallModel(Type type) {
        this.type = type;
    }

    public Type getModelType() {
        return type;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public boolean feedItemExists(FeedItem item) {
        // contains compares with FeedItem.equals, so the result follows how FeedItem defines
        // equality.
        return item != null && items.contains(item);
    }

    /** The display name of the item's target, else the selected event's name, else "". */
    public String getEntityName(FeedItem item) {
        // For an item whose target JSON has displayName "Keynote" the result is "Keynote". With no
        // target, an empty displayName or unparsable JSON it falls back to the selected event's
        // name, and to "" when there is no selected event.
        String name = null;
        if (item != null && item.getTarget() != null) {
            try {
                // FeedItem.Target keeps its display name to itself; toString() holds the target JSON.
                JSONObject target = new JSONObject(item.toString()).optJSONObject("target");
                if (target != null) {
                    name = target.optString("displayName");
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "getEntityName", "Unable to parse item " + item.getOid());
            }
        }
        if (TextUtils.isEmpty(name)) {
            Event event = Event.getSelectedEvent();
            name = event != null ? event.getName() : null;
        }
        return name == null ? "" : name;
    }

    public void load() {
        // Each call starts a new task on the thread pool and none are cancelled, so an older task
        // can finish after a newer one and replace its list.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called only from LoadTask's main-thread callbacks, so items is always replaced on the main
     * thread.
     */
    private void setItems(List<FeedItem> newItems) {
        items = newItems;
        notifyModelChanged();
    }

    /** Reports the stored items as progress, then returns the server's feed (null when unreadable). */
    private class LoadTask extends AsyncTask<Void, List<FeedItem>, List<FeedItem>> {

        @Override
        @SuppressWarnings("unchecked")
        protected List<FeedItem> doInBackground(Void... params) {
            List<FeedItem> stored = type == Type.UNFILTERED
                    ? FeedItem.getAllUnfilteredFeedItems()
                    : FeedItem.getAllFeedItems();
            // Sorted in place before publishing, so the list handed to the main thread is already
            // in order.
            sortNewestFirst(stored);
            publishProgress(stored);
            return fetchFromServer();
        }

        @Override
        protected void onProgressUpdate(List<FeedItem>... stored) {
            setItems(stored[0]);
        }

        @Override
        protected void onPostExecute(List<FeedItem> fetched) {
            // A null result, meaning no selected event or no JSON from the server, keeps the
            // stored items on screen; an empty list still replaces them.
            if (fetched != null) {
                setItems(fetched);
            }
        }
    }

    /**
     * The list is built from the parsed items, since save() inserts new rows later on a background
     * thread.
     */
    private List<FeedItem> fetchFromServer() {
        // With no selected event no request is made and the result is null.
        String eventOid = Event.getSelectedEventOid();
        if (TextUtils.isEmpty(eventOid)) {
            return null;
        }

        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL)
                .appendPath(eventOid)
                .appendPath("feed");
        // The access token is added only for a signed-in user; otherwise the request is sent
        // without it.
        if (AuthenticationHelper.isAuthenticated()) {
            uriBuilder.appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken());
        }

        JSONObject feed = CompassHttpResult.getJSON(uriBuilder.toString());
        if (feed == null) {
            return null;
        }

        List<FeedItem> fetched = new ArrayList<FeedItem>();
        JSONArray jsonItems = feed.optJSONArray("items");
        // A missing items array gives an empty list, which onPostExecute still shows, clearing the
        // stored items.
        for (int i = 0; jsonItems != null && i < jsonItems.length(); i++) {
            JSONObject json = jsonItems.optJSONObject(i);
            if (json == null) {
                continue;
            }
            FeedItem item = new FeedItem(json);
            // Items without an oid are neither saved nor shown.
            if (!TextUtils.isEmpty(item.getOid())) {
                item.save(type);
                fetched.add(item);
            }
        }
        sortNewestFirst(fetched);
        return fetched;
    }

    private static void sortNewestFirst(List<FeedItem> feedItems) {
        Collections.sort(feedItems, new Comparator<FeedItem>() {
            @Override
            public int compare(FeedItem a, FeedItem b) {
                Date da = a.getPublished();
                Date db = b.getPublished();
                // Items without a published date go after dated ones, and two undated items
                // compare equal; for example, published times t1 < t2 and null sort as t2, t1,
                // null.
                if (da == null || db == null) {
                    return da == null ? (db == null ? 0 : 1) : -1;
                }
                // The reversed comparison puts the later date first.
                return db.compareTo(da);
            }
        });
    }
}
