package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Keeps the event a screen shows (its "active event") across launches and recreation, under the
 * "com.pelnenix.activeEvent" key.
 */
public class ActiveEventHelper {

    private static final String EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent";
    private static final String EXTRA_DATA = "com.pelnenix.extraData";

    public interface IActiveEventContext {
        Event getActiveEvent();

        void setActiveEvent(Event event);
    }

    /**
     * The event comes from, in order: the saved state, the intent's extra, the intent's
     * "com.pelnenix.extraData" bundle (parcel or "event_oid"), the intent's "event_oid", the
     * selected event. It also becomes the selected event.
     */
    public static void initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext context) {
        Event event = null;
        if (savedInstanceState != null) {
            event = savedInstanceState.getParcelable(EXTRA_ACTIVE_EVENT);
        }
        if (event == null && intent != null) {
            event = intent.getParcelableExtra(EXTRA_ACTIVE_EVENT);
            Bundle extraData = intent.getBundleExtra(EXTRA_DATA);
            if (event == null && extraData != null) {
                event = extraData.getParcelable(EXTRA_ACTIVE_EVENT);
                if (event == null) {
                    event = findEvent(extraData.getString("event_oid"));
                }
            }
            if (event == null) {
                event = findEvent(intent.getStringExtra("event_oid"));
            }
        }
        if (event == null) {
            event = Event.getSelectedEvent();
        } else if (!TextUtils.equals(event.getOid(), Event.getSelectedEventOid())) {
            Event.setSelectedEvent(event);
        }
        context.setActiveEvent(event);
    }

    public static void saveActiveEvent(Bundle outState, IActiveEventContext context) {
        if (outState != null && context.getActiveEvent() != null) {
            outState.putParcelable(EXTRA_ACTIVE_EVENT, context.getActiveEvent());
        }
    }

    /** The active event of a screen that keeps one, else the selected event. */
    public static Event getActiveEvent(Context context) {
        if (context instanceof IActiveEventContext) {
            Event event = ((IActiveEventContext) context).getActiveEvent();
            if (event != null) {
                return event;
            }
        }
        return Event.getSelectedEvent();
    }

    private static Event findEvent(String oid) {
        return TextUtils.isEmpty(oid) ? null : SyncObject.findFirstByOid(Event.class, oid);
    }
}
