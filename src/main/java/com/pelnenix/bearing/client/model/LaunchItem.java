package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

import java.util.List;

/**
 * An entry of the event's menu: a name and the url it opens. Locked items need a signed-in attendee.
 */
public class LaunchItem extends SyncObject {

    public LaunchItem() {
        super("launch_items", DBContextType.EVENT);
    }

    public String getName() {
        return getString("name");
    }

    public String getUrl() {
        return getString("url");
    }

    public boolean isLocked() {
        return getBoolean("is_locked");
    }

    public static List<LaunchItem> findAllOrdered() {
        return findAll(LaunchItem.class, null, null, "position ASC");
    }
}
