package com.pelnenix.bearing.client.global.model.list;

import android.os.Handler;
import android.os.Looper;

/**
 * The data behind a list adapter; the listener hears about every change on the main thread.
 *
 * @param <T> the type of the whole data set
 */
public abstract class Model<T> {

    public interface Listener {
        void onModelChanged();
    }

    private Listener listener;

    public abstract int size();

    public abstract Object getItem(int position);

    public boolean isEmpty() {
        return size() == 0;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    protected void notifyModelChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (listener != null) {
                listener.onModelChanged();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyModelChanged();
                }
            });
        }
    }
}
