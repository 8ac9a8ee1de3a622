package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * AsyncTask tied to an activity without keeping it alive. When the result arrives after the
 * activity is gone, finishing or destroyed, {@link #onActivityDetached()} is called first.
 * Subclasses that override onPostExecute call super.onPostExecute first.
 */
public abstract class CustomAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    private final WeakReference<Activity> activityReference;

    public CustomAsyncTask(Activity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    protected void onActivityDetached() {
    }

    @Override
    protected void onPostExecute(R result) {
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            onActivityDetached();
        }
    }
}
