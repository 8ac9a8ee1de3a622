/*
 * Lazily creates one BitmapHandler on the first call and returns it afterwards; the method is
 * synchronized, so concurrent first calls share it.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

/**
 * Hands out one BitmapHandler per factory.
 */
public class BitmapHandlerFactory {
    private final Context context;
    private BitmapHandler bitmapHandler;

    public BitmapHandlerFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized BitmapHandler getBitmapHandler() {
        if (bitmapHandler == null) {
            bitmapHandler = new BitmapHandler(context);
        }
        return bitmapHandler;
    }
}
