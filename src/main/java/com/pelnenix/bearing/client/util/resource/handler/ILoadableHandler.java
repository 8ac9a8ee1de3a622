package com.pelnenix.bearing.client.util.resource.handler;

import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Shows a loadable in an image view. Called on the main thread.
 */
public interface ILoadableHandler {
    void load(ILoadable loadable, ImageView view);
}
