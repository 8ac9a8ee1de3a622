package com.pelnenix.bearing.client.eventguide.model;

import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

/**
 * The values the comment screen gets from its intent (extras table_name, feed_item_oid and
 * comment_create_url), and the poster of the commented feed item, read from its stored row.
 */
public class CommentActivityValuesModel {
    private final String tableName;
    private final String feedItemOid;
    private final String commentsUrl;

    private FeedItem feedItem;
    private boolean feedItemLoaded;

    public CommentActivityValuesModel(Intent intent) {
        tableName = intent.getStringExtra("table_name");
        feedItemOid = intent.getStringExtra("feed_item_oid");
        commentsUrl = intent.getStringExtra("comment_create_url");
    }

    /**
     * The url that lists (GET) and creates (POST) the item's comments.
     */
    public String getCommentsUrl() {
        return commentsUrl;
    }

    public String getFeedItemOid() {
        return feedItemOid;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPosterAttendeeName() {
        FeedItem.Actor actor = getActor();
        return actor != null ? actor.getDisplayName() : "";
    }

    public String getPosterAvatarUrl() {
        FeedItem.Actor actor = getActor();
        return actor != null ? actor.getRemoteImage() : null;
    }

    public String getPosterTime() {
        FeedItem item = getFeedItem();
        return item != null && item.getPublished() != null
                ? DateUtility.getElapsedTimeInSmartFormat(item.getPublished()) : "";
    }

    private FeedItem.Actor getActor() {
        FeedItem item = getFeedItem();
        return item != null ? item.getActor() : null;
    }

    /**
     * The stored feed item. The social wall passes the id of the item's object as feed_item_oid,
     * so a row whose own oid does not match is looked up by its object's id.
     */
    private FeedItem getFeedItem() {
        if (!feedItemLoaded && !TextUtils.isEmpty(feedItemOid) && !TextUtils.isEmpty(tableName)) {
            feedItemLoaded = true;
            feedItem = FeedItem.findFirstByOid(feedItemOid, tableName);
            if (feedItem == null) {
                List<FeedItem> stored = "unfiltered_feed_items".equals(tableName)
                        ? FeedItem.getAllUnfilteredFeedItems() : FeedItem.getAllFeedItems();
                for (FeedItem item : stored) {
                    FeedItem.FeedItemObject object = item.getObject();
                    if (object != null && feedItemOid.equals(object.getOid())) {
                        feedItem = item;
                        break;
                    }
                }
            }
        }
        return feedItem;
    }
}
