package com.pelnenix.bearing.client.global.model.list;

import android.os.Handler;
import android.os.Looper;

/**
 * The data behind a list adapter. load() fetches the data (possibly off the main thread) and the
 * listener hears about every change on the main thread.
 *
 * @param <T> the type of the whole data set, as returned by getData()
 */
public abstract class Model<T> {

    /**
     * Told when the model's data changed; always called on the main thread.
     */
    public interface Listener {
        void onModelChanged();
    }

    private Listener listener;

    public abstract T getData();

    public abstract int size();

    /**
     * @return the row at position, or null when position is out of range
     */
    public abstract Object getItem(int position);

    /**
     * Starts loading the data. The listener is notified when new data is in.
     */
    public abstract void load();

    public boolean isEmpty() {
        return size() == 0;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * Notifies the listener on the main thread (at once when already on it).
     */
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
