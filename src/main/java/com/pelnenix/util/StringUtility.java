/*
 * String helpers for null-or-empty checks, joining path parts and trimming trailing whitespace.
 */
package com.pelnenix.util;

public final class StringUtility {

    private StringUtility() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** Exactly one "/" between them. */
    public static String stringByAddingPathComponent(String dir, String name) {
        if (isNullOrEmpty(dir)) {
            return name;
        }
        if (isNullOrEmpty(name)) {
            return dir;
        }
        boolean dirSlash = dir.endsWith("/");
        boolean nameSlash = name.startsWith("/");
        // For example, "a/" with "/b" drops one slash and gives "a/b", while "a" with "b" gets a
        // slash added and also gives "a/b".
        if (dirSlash && nameSlash) {
            return dir + name.substring(1);
        }
        if (dirSlash || nameSlash) {
            return dir + name;
        }
        return dir + "/" + name;
    }

    /** Returns a subSequence, so spans of a Spanned input are kept. */
    public static CharSequence trimTrailingWhitespace(CharSequence text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        // Stops at zero, so text that is all whitespace gives an empty sequence.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }
}
