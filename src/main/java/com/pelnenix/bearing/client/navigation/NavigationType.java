/*
 * Classifies a url by its scheme prefix, ignoring case and surrounding whitespace; a null or
 * unmatched url is UNKNOWN.
 */
package com.pelnenix.bearing.client.navigation;

import java.util.Locale;

public enum NavigationType {
    NX,
    WEB,
    EMAIL,
    UNKNOWN;

    public static boolean isNXUrl(String url) {
        return typeForUrl(url) == NX;
    }

    public static NavigationType typeForUrl(String url) {
        if (url == null) {
            return UNKNOWN;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        if (lower.startsWith("nx://")) {
            return NX;
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return WEB;
        }
        if (lower.startsWith("mailto:")) {
            return EMAIL;
        }
        return UNKNOWN;
    }
}
