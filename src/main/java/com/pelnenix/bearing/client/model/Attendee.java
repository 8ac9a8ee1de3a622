package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.StringUtility;

/**
 * A person on the event's attendee list.
 */
public class Attendee extends SyncObject {
    private static final String TABLE_NAME = "attendees";

    public Attendee() {
        super();
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected DBContextType getDBContextType() {
        return DBContextType.EVENT;
    }

    public String getDisplayName() {
        return getString("ordered_display_name");
    }

    public ILoadable getIcon() {
        String iconUrl = getString("icon_url");
        if (StringUtility.isNullOrEmpty(iconUrl)) {
            return null;
        }
        return new ListLoadable(this, iconUrl, DBContextType.EVENT, true);
    }
}
