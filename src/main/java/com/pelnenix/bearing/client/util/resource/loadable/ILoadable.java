package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Something an ILoadableHandler can show in an ImageView.
 */
public interface ILoadable {
}
