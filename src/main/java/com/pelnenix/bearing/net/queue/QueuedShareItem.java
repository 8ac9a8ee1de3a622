package com.pelnenix.bearing.net.queue;

/**
 * A like (POST) or unlike (DELETE) of a feed item, kept so that it can be sent again.
 */
public class QueuedShareItem {
    public enum Method {
        POST,
        DELETE
    }

    private final Method method;
    private final String url;
    private final String itemOid;
    private final String tableName;

    /** url: the item's likes url, without the access token. */
    public QueuedShareItem(Method method, String url, String itemOid, String tableName) {
        this.method = method;
        this.url = url;
        this.itemOid = itemOid;
        this.tableName = tableName;
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return method + " " + url + " (" + itemOid + ", " + tableName + ")";
    }
}
