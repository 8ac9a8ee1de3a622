package com.pelnenix.bearing.net;

public class HttpCallConstants {
    /** The text of a new comment. */
    public static final String PARAM_TEXT = "text";
}
