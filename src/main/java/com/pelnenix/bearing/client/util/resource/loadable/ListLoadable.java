package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * An image downloaded from a url (for list rows, avatars and icons).
 */
public class ListLoadable implements ILoadable {

    private final String url;
    private boolean icon = true;

    public ListLoadable(Object owner, String url, DBContext.DBContextType dbContextType, boolean assetCache) {
        this.url = url;
    }

    public void setIcon(boolean icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }
}
