package com.pelnenix.bearing.client.maps.model;

/**
 * Which locations of a map MapMarkerDataSource loads.
 */
public enum MapFilterMode {
    /** Only persisted locations (persisted = 1), shown on the map at all times. */
    NONE,
    ALL,
    BOOKMARKS,
    REMINDERS
}
