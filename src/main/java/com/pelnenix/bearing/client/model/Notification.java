/*
 * Builds a read-only push message from the push data bundle; fromBundle is the only place the
 * fields are set, and a missing key leaves its field null.
 */
package com.pelnenix.bearing.client.model;

import android.os.Bundle;

import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * A push message as delivered in the push data bundle (keys event_oid, nx_url, published_at).
 */
public class Notification {
    private String eventOid;
    private String nxUrl;
    private Date publishedAt;

    public static Notification fromBundle(Bundle bundle) {
        // A null bundle throws instead of yielding a message with every field null.
        if (bundle == null) {
            throw new IllegalArgumentException("no push data");
        }
        Notification notification = new Notification();
        notification.eventOid = bundle.getString("event_oid");
        notification.nxUrl = bundle.getString("nx_url");
        // A missing published_at key passes null to DateUtility.stringToDate.
        notification.publishedAt = DateUtility.stringToDate(bundle.getString("published_at"));
        return notification;
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getNxUrl() {
        return nxUrl;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }
}
