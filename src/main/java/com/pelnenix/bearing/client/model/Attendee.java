/*
 * Reads an attendee's synced row: the display name from ordered_display_name and an optional icon.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.StringUtility;

/**
 * A person on the event's attendee list.
 */
public class Attendee extends SyncObject {

    public Attendee() {
        super("attendees", DBContextType.EVENT);
    }

    public String getDisplayName() {
        return getString("ordered_display_name");
    }

    public ILoadable getIcon() {
        String iconUrl = getString("icon_url");
        // A null or empty icon_url gives null rather than a loadable, so callers must handle an
        // attendee without an icon.
        if (StringUtility.isNullOrEmpty(iconUrl)) {
            return null;
        }
        return new ListLoadable(this, iconUrl, DBContextType.EVENT, true);
    }
}
