package com.pelnenix.util.analytics;

/** Keys of tracked parameters, and the view types passed to page views. */
public final class TrackedParameterType {
    public static final String ACTION = "action";
    public static final String ENTITY_RECORD_OID = "entity_record_oid";
    public static final String ENTITY_TABLE_NAME = "entity_table_name";
    public static final String EVENT_OID = "event_oid";
    public static final String VIEW_TITLE = "view_title";
    public static final String VIEW_TYPE_LIST = "list";

    private TrackedParameterType() {
    }
}
