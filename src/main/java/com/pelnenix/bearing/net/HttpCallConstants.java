package com.pelnenix.bearing.net;

/**
 * Names of request parameters sent to the server.
 */
public class HttpCallConstants {
    /** The text of a new comment. */
    public static final String PARAM_TEXT = "text";
}
