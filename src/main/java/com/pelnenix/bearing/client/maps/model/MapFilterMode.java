package com.pelnenix.bearing.client.maps.model;

/**
 * Which locations of a map MapMarkerDataSource loads.
 */
public enum MapFilterMode {
    /** Only persisted locations (persisted = 1), shown on the map at all times. */
    NONE,
    /** Every location of the map. */
    ALL,
    /** The locations the user bookmarked. */
    BOOKMARKS,
    /** The locations the user set reminders for. */
    REMINDERS
}
