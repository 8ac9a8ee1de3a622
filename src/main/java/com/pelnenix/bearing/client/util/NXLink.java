/*
 * A text span that forwards clicks to a listener, along with its URL and its original and display
 * text.
 */
package com.pelnenix.bearing.client.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable link in rendered text; clicks go to the OnClickListener.
 */
public class NXLink extends ClickableSpan {

    public interface OnClickListener {
        /**
         * The listener receives the link itself, so it can read the URL and check the subclass,
         * such as InvalidLink.
         */
        void onClick(NXLink link);
    }

    private final String originalText;
    private final String url;
    private final String displayText;
    private final OnClickListener listener;

    public NXLink(String originalText, String url, String displayText, OnClickListener listener) {
        this.originalText = originalText;
        this.url = url;
        this.displayText = displayText;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        // With a null listener, clicks are ignored.
        if (listener != null) {
            listener.onClick(this);
        }
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayText() {
        return displayText;
    }
}
