package com.pelnenix.bearing.client.global.service;

import android.net.Uri;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Builds server and nx:// urls on top of android.net.Uri.Builder. The server urls start at the
 * base url resource (R.string.server_base_url).
 */
public class CompassUriBuilder {
    /**
     * Server urls, each a path below the base url.
     */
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

    /** An empty builder; set its path with encodedPath. */
    public CompassUriBuilder() {
        builder = new Uri.Builder();
    }

    /** Starts from the given url. */
    public CompassUriBuilder(String base) {
        builder = Uri.parse(base).buildUpon();
    }

    /** Starts from the base url followed by the type's path. */
    public CompassUriBuilder(UrlType type) {
        this(getBaseUrl() + type.getPath());
    }

    /**
     * @return the server's base url, ending with "/"
     */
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
        return builder.build().toString();
    }
}
