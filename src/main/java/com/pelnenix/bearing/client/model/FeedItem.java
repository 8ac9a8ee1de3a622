/*
 * Represents one activity-style feed entry (verb, actor, object, target) whose fields live in a
 * ContentValues that is also the row written to the "feed_items" or "unfiltered_feed_items" table.
 * The JSON constructor copies the payload id into "oid" and stores actor, object and target as raw
 * JSON text. The getters wrap that text in new Actor, FeedItemObject or Target instances, each of
 * which parses it on construction. The like setters parse the object, change its JSON and write
 * the text back. save and the static queries run against the event database only while a selected
 * event exists; otherwise they log an error and return null, an empty list or nothing.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Parcelable, IUpSyncable {
    public static final String TAG = FeedItem.class.getSimpleName();

    /**
     * Keys double as column names. "pk" holds the database row id and "oid" holds the server id.
     */
    ContentValues mContentValues;

    public FeedItem() {
        this.mContentValues = new ContentValues();
    }

    public FeedItem(JSONObject jsonObject) {
        this();
        initFromJSON(jsonObject);
    }

    /**
     * The payload must be non-null. A missing "id" makes getString throw, so nothing after it is
     * set and only a warning is logged. optString returns "" for a missing verb, which
     * Verb.fromName maps to UNDEFINED.
     */
    private void initFromJSON(JSONObject payload) {
        try {
            setOid(payload.getString("id"));
            setVerb(Verb.fromName(payload.optString("verb")));
            setPublished(DateUtility.stringToDate(payload.optString("published")));

            if (payload.has("actor")) {
                setActor(payload.getJSONObject("actor").toString());
            }

            if (payload.has("object")) {
                setObject(payload.getJSONObject("object").toString());
            }

            if (payload.has("target")) {
                setTarget(payload.getJSONObject("target").toString());
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "initFromJSON", "Unable to parse item " + payload);
        }
    }

    /**
     * Uses the given ContentValues itself, so later setters also change the caller's instance.
     */
    public FeedItem(ContentValues contentValues) {
        mContentValues = contentValues;
    }

    public FeedItem(Parcel in) {
        mContentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    @Override
    public String toString() {
        // Builds JSON by string concatenation and inserts actor, object and target bodies
        // unchanged. For example, oid "a1" with verb POST and no parts gives
        // {"id":"a1","verb":"post"}.
        String content = "{" +
                "\"id\":\"" + getOid() + "\"," +
                "\"verb\":\"" + getVerb().getName() + "\"";

        Actor actor = getActor();
        if (actor != null) {
            content += ",\"actor\":" + actor.body;
        }

        FeedItemObject object = getObject();
        if (object != null) {
            content += ",\"object\":" + object.body;
        }

        Target target = getTarget();
        if (target != null) {
            content += ",\"target\":" + target.body;
        }

        content += "}";

        return content;
    }

    public String getOid() {
        return mContentValues.getAsString("oid");
    }

    public void setOid(String oid) {
        mContentValues.put("oid", oid);
    }

    /**
     * Returns 0 while "pk" is absent, for example while save's background insert has not yet
     * finished.
     */
    public long getId() {
        Long toReturn = mContentValues.getAsLong("pk");
        return toReturn == null ? 0 : toReturn;
    }

    public void setId(long pk) {
        mContentValues.put("pk", pk);
    }

    public Date getCreatedAt() {
        return getAsUTCDate("created_at");
    }

    public void setCreatedAt(Date createdAt) {
        putUTC("created_at", createdAt);
    }

    public void setUpdatedAt(Date updatedAt) {
        putUTC("updated_at", updatedAt);
    }

    /**
     * Reads a date stored by putUTC, using the UTC zone for both formatting and parsing.
     */
    public Date getAsUTCDate(String key) {
        return SyncDateHelper.getDate(mContentValues.getAsString(key), DateFormatterConstants.UTC_TZ);
    }

    /**
     * A null date stores an explicit null, so an update through save clears that column instead of
     * leaving it untouched.
     */
    public void putUTC(String key, Date date) {
        if (date != null) {
            String formattedDate = SyncDateHelper.formatForDB(date, DateFormatterConstants.UTC_TZ);
            mContentValues.put(key, formattedDate);
        } else {
            mContentValues.putNull(key);
        }
    }

    public Verb getVerb() {
        String verb = mContentValues.getAsString("verb");
        return Verb.fromName(verb);
    }

    /**
     * The verb must be non-null because its name is stored.
     */
    public void setVerb(Verb verb) {
        mContentValues.put("verb", verb.getName());
    }

    public Date getPublished() {
        return getAsUTCDate("published");
    }

    public void setPublished(Date date) {
        putUTC("published", date);
    }

    /**
     * Each call builds a new Actor from the stored text, so changes made to the returned object
     * are not stored.
     */
    public Actor getActor() {
        String body = mContentValues.getAsString("actor");
        return (body == null) ? null : new Actor(body);
    }

    public void setActor(String actor) {
        mContentValues.put("actor", actor);
    }

    public FeedItemObject getObject() {
        String body = mContentValues.getAsString("object");
        return (body == null) ? null : new FeedItemObject(body);
    }

    public void setObject(String object) {
        mContentValues.put("object", object);
    }

    public Target getTarget() {
        String body = mContentValues.getAsString("target");
        return (body == null) ? null : new Target(body);
    }

    public void setTarget(String target) {
        mContentValues.put("target", target);
    }


    /**
     * An item is commentable only when it is TEXT or PHOTO and has a non-empty commentsUrl.
     * UNDEFINED, TWEET, INSTAGRAM and FLICKR all give false. Each getObject() call here parses the
     * body again.
     */
    public boolean isCommentable() {

        boolean isCommentable = false;

        if (getObject() != null) {
            switch (getObject().getObjectType()) {
                case TEXT:
                case PHOTO:
                    if (!TextUtils.isEmpty(getObject().getCommentUrl())) {
                        isCommentable = true;
                    }
                    break;
                case TWEET:
                case INSTAGRAM:
                    break;
                case FLICKR:
                    break;
            }
        }

        return isCommentable;
    }

    /**
     * Copies the value under "likes" in likesJson into the object's "likes" key. If likesJson has
     * no "likes" key, get throws, the error is logged and the item is left unchanged. The object
     * must already be set.
     */
    public void setLikes(JSONObject likesJson) {
        try {
            FeedItemObject object = getObject();

            JSONObject replaced = object.getJSONBody()
                    .put("likes", likesJson.get("likes"));

            setObject(replaced.toString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", e);
        }
    }

    /**
     * An object without a "likes" object is left unchanged. likes is the same instance held inside
     * the body, so the second put only stores it again under the same key.
     */
    public void setLikesCount(int likesCount) {
        try {
            FeedItemObject object = getObject();
            if (object.getLikesJson() == null) {
                return;
            }

            JSONObject likes = object.getLikesJson()
                    .put("totalItems", likesCount);

            JSONObject replaced = object.getJSONBody()
                    .put("likes", likes);

            setObject(replaced.toString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", e);
        }
    }

    /**
     * Same pattern as setLikesCount: an object without a "likes" object is left unchanged, and
     * otherwise only the "includesYou" entry changes.
     */
    public void setLikesIncludesYou(boolean likesIncludesYou) {
        try {
            FeedItemObject object = getObject();
            if (object.getLikesJson() == null) {
                return;
            }

            JSONObject likes = object.getLikesJson()
                    .put("includesYou", likesIncludesYou);

            JSONObject replaced = object.getJSONBody()
                    .put("likes", likes);

            setObject(replaced.toString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes includesYou", e);
        }
    }

    public boolean isSocialWallItem() {
        return Verb.POST == getVerb();
    }

    public boolean isEventPostItem() {
        return Verb.SHARE == getVerb();
    }

    /**
     * Nothing is saved without a selected event or with an empty oid. An existing row with the
     * same oid keeps its pk and created_at and is updated on the calling thread. A new row drops
     * any pk so the database assigns one, and it is inserted on the thread pool. setId then runs
     * on that background thread, so getId may still return 0 right after save returns.
     */
    public void save(final String tableName) {
        if (Event.getSelectedEventJSON() == null) {
            CCLogger.error(TAG, "save FeedItem with tableName: " + tableName, "Unable to perform query without a selected event");
        } else {
            final Date now = new Date();
            if (!StringUtility.isNullOrEmpty(getOid())) {
                FeedItem existingFeedItem = findFirstByOid(getOid(), tableName);
                if (existingFeedItem != null) {
                    setUpdatedAt(now);
                    setId(existingFeedItem.getId());
                    setCreatedAt(existingFeedItem.getCreatedAt());

                    StorageManager.getInstance().getDatabaseQueryHelper().update(DBContext.DBContextType.EVENT, tableName, mContentValues,
                            String.format("%s = ?", "oid"),
                            new String[]{getOid()});
                } else {
                    setUpdatedAt(now);
                    setCreatedAt(now);
                    mContentValues.remove("pk");
                    new AsyncTask<String, Void, Long>() {
                        @Override
                        protected Long doInBackground(String... params) {
                            // A null table name skips the insert and yields -1.
                            if (tableName != null) {
                                long ret = StorageManager.getInstance().getDatabaseQueryHelper().insert(DBContext.DBContextType.EVENT, tableName, null, mContentValues);
                                setId(ret);
                                return ret;
                            } else {
                                return -1L;
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tableName);
                }
            }
        }
    }

    public void save(SocialWallModel.Type socialWallType) {
        String tableName = tableNameForType(socialWallType);
        save(tableName);
    }

    /**
     * Only UNFILTERED maps to "unfiltered_feed_items"; every other type falls back to
     * "feed_items".
     */
    public static String tableNameForType(SocialWallModel.Type socialWallType) {
        String tableName = "feed_items";

        switch (socialWallType) {
            case UNFILTERED:
                tableName = "unfiltered_feed_items";
                break;
        }
        return tableName;
    }

    @Override
    public JSONObject getSyncable() {
        return null;
    }

    @Override
    public void onSyncSuccess(Object object) {
    }

    /**
     * Query feed_items table with table name and where clause, and return the FeedItem found matched Oid
     *
     * @return FeedItem found in table matched oid
     */
    public static FeedItem findFirstByOid(String oid, String tableName) {
        // Runs a distinct query and uses only the first matching row. Any exception is swallowed,
        // so a failed query also returns null.
        if (Event.getSelectedEventJSON() == null) {
            CCLogger.error(TAG, "save FeedItem with tableName: " + tableName, "Unable to perform query without a selected event");
            return null;
        }

        FeedItem feeditem = null;
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.EVENT, true, tableName, null,
                    String.format("%s = ?", "oid"),
                    new String[]{oid},
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                DatabaseQueryHelper.cursorRowToContentValues(cursor, contentValues);

                feeditem = new FeedItem(contentValues);
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
            }
        }
        return feeditem;
    }

    /**
     * Query feed_items table with table name and selection arguments, and return list of FeedItems matched query results.
     *
     * @return list of FeedItems from feed_items table
     */
    private static List<FeedItem> getFeedItemsByCriteria(String tableName,
                                                         String selection,
                                                         String[] selectionArgs) {
        // Returns an empty list when no event is selected or the query fails. An exception partway
        // through iteration returns the rows read so far.
        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        if (Event.getSelectedEventJSON() == null) {
            CCLogger.error(TAG, "getFeedItemsByCriteria with tableName = " + tableName
                    + ", selection = " + selection + ", selectionArgs = " + selectionArgs);
            return feedItems;
        }

        Cursor cursor = null;
        try {

            cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContext.DBContextType.EVENT, true, tableName, null,
                    selection, selectionArgs, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();
                    DatabaseQueryHelper.cursorRowToContentValues(cursor, contentValues);

                    feedItems.add(new FeedItem(contentValues));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
            }
        }

        return feedItems;
    }

    /**
     * Get all FeedItems from feed_items table.
     *
     * @return list of FeedItems from feed_items table
     */
    public static List<FeedItem> getAllFeedItems() {
        return getFeedItemsByCriteria("feed_items", null, null);
    }

    /**
     * Query FeedItems from feed_items table for social wall with verb = "post"
     *
     * @return list of FeedItems from feed_items table with verb = "post"
     */
    public static List<FeedItem> getSocialWallItems() {
        // The verb is placed directly in the selection instead of as an argument, producing
        // verb='post'.
        String selection = String.format("%s='%s'", "verb", Verb.POST.getName());
        return getFeedItemsByCriteria("feed_items", selection, null);
    }

    /**
     * Get all FeedItems from unfiltered_feed_items table.
     *
     * @return list of FeedItems from unfiltered_feed_items table
     */
    public static List<FeedItem> getAllUnfilteredFeedItems() {
        return getFeedItemsByCriteria("unfiltered_feed_items", null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mContentValues, 0);
    }



    /**
     * Returns whatever the helper's deleteAll reports for the unfiltered table.
     */
    public static int deleteAllUnfilteredFeeds() {
        return  StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "unfiltered_feed_items");
    }

    public static int deleteAllFilteredFeeds() {
        return  StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "feed_items");
    }

    public static void deleteAllEventShareInFilteredFeeds() {
        String whereClause = String.format("%s=?", "verb");

        // delete EVENT SHARE in filtered feed items
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT,
                "feed_items",
                whereClause,
                new String[]{Verb.SHARE.getName()});
    }

    /**
     * Loads every SHARE row from the unfiltered table, sets includesYou to false and saves each
     * row back. save finds each row by oid, so each item costs one lookup and one update. Items
     * whose object has no "likes" object are saved unchanged.
     */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        String whereClause = String.format("%s=?", "verb");

        // clear LikesIncludesYou flag for all EVENT SHARE in unfiltered feed items
        List<FeedItem> eventFeedItems = getFeedItemsByCriteria("unfiltered_feed_items", whereClause,
                new String[]{Verb.SHARE.getName()});
        for (FeedItem feed : eventFeedItems) {
            feed.setLikesIncludesYou(false);
            feed.save("unfiltered_feed_items");
        }
    }

    /**
     * Equality depends only on oid. An item whose oid is null equals only itself, through the
     * identity check.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        if (getOid() == null) {
            return false;
        } else {
            FeedItem other = (FeedItem) obj;
            if (!getOid().equals(other.getOid()))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Yields 31 plus the oid's hash, or 31 when oid is null, which agrees with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getOid() == null) ? 0 : getOid().hashCode());
        return result;
    }

    /**
     * Parses the body once in the constructor. Missing keys become "" through optString; if
     * parsing fails, every field stays null.
     */
    public static class Actor {
        private static final String TAG = Actor.class.toString();

        String body;

        JSONObject JSONBody;

        String oid;
        String ident;
        String objectType;
        String displayName;
        String remoteImage;

        Actor(String body) {
            this.body = body;

            init();
        }

        void init() {

            try {
                JSONBody = new JSONObject(body);
                this.oid = JSONBody.optString("id");
                this.ident = JSONBody.optString("ident");
                this.objectType = JSONBody.optString("objectType");
                this.displayName = JSONBody.optString("displayName");
                this.remoteImage = JSONBody.optString("image");
            } catch (JSONException e) {
                CCLogger.warn(TAG, "init", "Unable to parse body " + body);

            }
        }

        public String getIdent() {
            return ident;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRemoteImage() {
            return remoteImage;
        }
    }

    /**
     * Parses the body once in the constructor. The likes fields are filled only when a "likes"
     * object exists; otherwise likesUrl is null, the count is 0 and includesYou is false. JSONBody
     * and likesJson are the live parsed objects that setLikesCount and setLikesIncludesYou modify
     * before storing the text again.
     */
    public static class FeedItemObject {
        private static final String TAG = FeedItemObject.class.toString();

        String body;

        JSONObject JSONBody;

        JSONObject likesJson;
        JSONObject commentJson;

        String oid;
        String objectType;
        String content;
        String link;
        String remoteImage;

        String likesUrl;
        String commentUrl;

        boolean likesIncludesYou;

        int likesTotalCount;
        int commentsTotalCount;

        FeedItemObject(String body) {
            this.body = body;

            init();
        }

        void init() {
            try {
                JSONBody = new JSONObject(body);
                this.oid = JSONBody.optString("id");
                this.objectType = JSONBody.optString("objectType");
                this.content = JSONBody.optString("content");
                this.link = JSONBody.optString("link");
                this.remoteImage = JSONBody.optString("image");

                this.likesJson = JSONBody.optJSONObject("likes");
                if (likesJson != null) {
                    this.likesUrl = likesJson.optString("likesUrl");
                    this.likesIncludesYou = likesJson.optBoolean("includesYou");
                    this.likesTotalCount = likesJson.optInt("totalItems");
                }

                this.commentJson = JSONBody.optJSONObject("comments");
                if (commentJson != null) {
                    this.commentUrl = commentJson.optString("commentsUrl");
                    this.commentsTotalCount = commentJson.optInt("totalItems");
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "init", "Unable to parse body " + body);
            }
        }

        public JSONObject getJSONBody() {
            return JSONBody;
        }

        public String getOid() {
            return oid;
        }

        /**
         * An unknown or empty type string maps to UNDEFINED.
         */
        public ObjectType getObjectType() {
            return ObjectType.fromName(objectType);
        }

        public String getContent() {
            return content;
        }

        public String getLink() {
            return link;
        }

        public String getRemoteImage() {
            return remoteImage;
        }

        public JSONObject getLikesJson() {
            return likesJson;
        }

        public String getLikesUrl() {
            return likesUrl;
        }

        public String getCommentUrl() {
            return commentUrl;
        }

        public boolean getLikesIncludesYou() {
            return likesIncludesYou;
        }

        public int getLikesTotalCount() {
            return likesTotalCount;
        }

        public int getCommentsTotalCount() {
            return commentsTotalCount;
        }

        public boolean imageExist() {
            return !TextUtils.isEmpty(getRemoteImage());
        }
    }

    /**
     * Parses the body once in the constructor and keeps only three strings; the parsed JSONObject
     * is not retained.
     */
    public static class Target {
        private static final String TAG = Target.class.toString();

        String body;

        String objectType;
        String oid;
        String displayName;

        Target(String body) {
            this.body = body;

            init();
        }

        private void init() {

            try {
                JSONObject JSONBody = new JSONObject(body);
                this.oid = JSONBody.optString("id");
                this.objectType = JSONBody.optString("objectType");
                this.displayName = JSONBody.optString("displayName");
            } catch (JSONException e) {
                CCLogger.warn(TAG, "init", "Unable to parse body " + body);
            }
        }

        public String getOid() {
            return oid;
        }

        public String getObjectType() {
            return objectType;
        }
    }

    /**
     * Rebuilds an item through the Parcel constructor, which reads back the single ContentValues
     * that writeToParcel writes.
     */
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    // ENUM
    public enum Verb {
        SHARE("share"), POST("post"), UNDEFINED("undefined");

        String name;

        Verb(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Matching is exact and case-sensitive, so "Post" gives UNDEFINED, as do null and "".
         */
        public static Verb fromName(String verb) {
            if (verb != null && !verb.isEmpty()) {
                if (verb.equals(SHARE.name))
                    return SHARE;
                if (verb.equals(POST.name))
                    return POST;
            }

            return UNDEFINED;
        }

    }

    // ENUM
    public enum ObjectType {
        TWEET("tweet"), INSTAGRAM("instagram"), FLICKR("flickr"), TEXT("text"), PHOTO("photo"), UNDEFINED("undefined");

        String name;

        ObjectType(String name) {
            this.name = name;
        }

        /**
         * Same rule as Verb.fromName: exact, case-sensitive matching, with null, empty or unknown
         * names giving UNDEFINED.
         */
        public static ObjectType fromName(String objectType) {

            if (objectType != null && !objectType.isEmpty()) {
                if (objectType.equals(TWEET.name))
                    return TWEET;
                if (objectType.equals(INSTAGRAM.name))
                    return INSTAGRAM;
                if (objectType.equals(FLICKR.name))
                    return FLICKR;
                if (objectType.equals(TEXT.name))
                    return TEXT;
                if (objectType.equals(PHOTO.name))
                    return PHOTO;
            }

            return UNDEFINED;
        }
    }
}
