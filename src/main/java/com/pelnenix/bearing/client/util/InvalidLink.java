package com.pelnenix.bearing.client.util;

/**
 * A link whose url the app cannot open; the click listener tells it apart by type.
 */
public class InvalidLink extends NXLink {

    public InvalidLink(String originalText, String url, String displayText, OnClickListener listener) {
        super(originalText, url, displayText, listener);
    }
}
