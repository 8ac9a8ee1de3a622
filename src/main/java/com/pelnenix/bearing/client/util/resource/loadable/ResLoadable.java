package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image from the app's drawables.
 */
public class ResLoadable implements ILoadable {

    private final int resId;

    public ResLoadable(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
