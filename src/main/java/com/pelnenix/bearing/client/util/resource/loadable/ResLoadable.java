/*
 * Wraps an integer resource id as an ILoadable; the id is fixed at construction.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

public class ResLoadable implements ILoadable {

    private final int resId;

    public ResLoadable(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
