package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * Names its worker thread after the task class while it runs, for thread dumps and logs.
 */
public abstract class NamedAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    @Override
    protected final R doInBackground(P... params) {
        Thread thread = Thread.currentThread();
        String previousName = thread.getName();
        thread.setName(getClass().getName());
        try {
            return doNamedInBackground(params);
        } finally {
            thread.setName(previousName);
        }
    }

    protected abstract R doNamedInBackground(P... params);
}
