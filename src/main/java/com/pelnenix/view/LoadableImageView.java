/*
 * An ImageView that shows an ILoadable. setLoadable reloads only when a different instance is
 * passed. load records the loadable and hands it to the bitmap handler if one was set, or else
 * falls back to resource images. The handler must be set before load is called for it to be used.
 */
package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

public class LoadableImageView extends ImageView {

    private ILoadableHandler bitmapHandler;
    private ILoadable loadable;

    public LoadableImageView(Context context) {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmapHandler(ILoadableHandler bitmapHandler) {
        this.bitmapHandler = bitmapHandler;
    }

    public void setLoadable(ILoadable loadable) {
        // Compares references, so passing the same object again skips the reload, while an equal
        // but distinct object reloads.
        if (loadable != this.loadable) {
            load(loadable);
        }
    }

    /**
     * Shows the loadable through the handler. Without a handler only drawables (or a sized
     * loadable's drawable placeholder) are shown. Null clears the image.
     */
    public void load(ILoadable loadable) {
        this.loadable = loadable;
        if (loadable == null) {
            setImageDrawable(null);
        } else if (bitmapHandler != null) {
            // The handler receives the view itself and takes over putting the image on it.
            bitmapHandler.load(loadable, this);
        } else if (loadable instanceof ResLoadable) {
            setImageResource(((ResLoadable) loadable).getResId());
        } else if (loadable instanceof SizedLoadable
                && ((SizedLoadable) loadable).getPlaceholder() instanceof ResLoadable) {
            setImageResource(((ResLoadable) ((SizedLoadable) loadable).getPlaceholder()).getResId());
        } else {
            setImageDrawable(null);
        }
    }
}
