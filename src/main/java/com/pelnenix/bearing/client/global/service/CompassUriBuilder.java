/*
 * Builds server URIs by wrapping Android's Uri.Builder in methods that return this, so calls
 * chain. The UrlType constructor joins the base URL string resource with the type's path and
 * parses the result, and callers then append oids and further segments.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Server urls start at the base url resource (R.string.server_base_url).
 */
public class CompassUriBuilder {
    public enum UrlType {
        /** One event: append its oid. */
        V3_EVENT_FETCH_URL("v3/events"),
        /** A feed item: append its oid and "comments". */
        V3_SOCIAL_FEED_COMMENT_POST("v3/feed_items");

        private final String path;

        UrlType(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    private final Uri.Builder builder;

    public CompassUriBuilder() {
        builder = new Uri.Builder();
    }

    public CompassUriBuilder(String base) {
        builder = Uri.parse(base).buildUpon();
    }

    public CompassUriBuilder(UrlType type) {
        // The base must end in "/" for the type's path to follow as new segments; without it,
        // "v3/events" would fuse with the base's last segment.
        this(getBaseUrl() + type.getPath());
    }

    /** Ends with "/". */
    public static String getBaseUrl() {
        return ApplicationDelegate.getContext().getString(R.string.server_base_url);
    }

    public CompassUriBuilder encodedPath(String path) {
        builder.encodedPath(path);
        return this;
    }

    public CompassUriBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    public Uri build() {
        return builder.build();
    }

    @Override
    public String toString() {
        // Each call builds a new Uri from the builder, which stays usable for further appends
        // afterwards.
        return builder.build().toString();
    }
}
