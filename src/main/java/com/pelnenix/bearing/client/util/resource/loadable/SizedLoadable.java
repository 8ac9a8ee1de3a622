package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * Shows the placeholder until the inner image, scaled to fit width x height, is ready.
 */
public class SizedLoadable implements ILoadable {

    private final ILoadable inner;
    private final ILoadable placeholder;
    private final int width;
    private final int height;

    public SizedLoadable(ILoadable inner, ILoadable placeholder, int width, int height) {
        this.inner = inner;
        this.placeholder = placeholder;
        this.width = width;
        this.height = height;
    }

    public ILoadable getInner() {
        return inner;
    }

    public ILoadable getPlaceholder() {
        return placeholder;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
