/*
 * Uploads a picked image as the user's profile photo and manages the progress dialog shown during
 * the upload. The host gets a picker intent from promptEditProfilePhoto. It passes the result to
 * uploadPhotoForResult, which starts a background upload and returns the dialog for the host to
 * show. When the task ends, dismissProgress closes the dialog if a host activity is registered. If
 * none is, it sets dismissPending, and the next register call performs the dismissal. activityRef,
 * progressDialog and dismissPending are shared by these calls, and all of them run on the main
 * thread.
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a new profile photo, then reloads the user and broadcasts "com.pelnenix.userUpdated". The
 * host registers in onStart and unregisters in onStop, so the progress dialog is only dismissed
 * while it is visible (or as soon as it is again).
 */
public class ProfilePhotoUploader {

    private static final String TAG = ProfilePhotoUploader.class.getSimpleName();

    public static final String ACTION_USER_UPDATED = "com.pelnenix.userUpdated";

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * A weak reference, so a pending upload does not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef;
    private DialogFragment progressDialog;
    /**
     * True when the upload ended while no usable activity was registered.
     */
    private boolean dismissPending;

    public void register(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        // Completes a dismissal that was due while the host was stopped.
        if (dismissPending) {
            dismissProgress();
        }
    }

    public void unregister(Activity activity) {
        // Clears the reference only for the same activity. A late unregister from an old activity
        // therefore cannot drop a newer registration.
        if (activityRef != null && activityRef.get() == activity) {
            activityRef = null;
        }
    }

    public Intent promptEditProfilePhoto(Activity activity, boolean includeGallery, boolean includeCamera) {
        // Asks for any openable image; uploadPhotoForResult reads the chosen Uri from the result's
        // data.
        return new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
    }

    /** Returns the progress dialog for the caller to show. */
    public DialogFragment uploadPhotoForResult(Intent data, FragmentActivity activity) {
        // A new dialog replaces any earlier one, and a pending dismissal of the earlier one is
        // forgotten.
        progressDialog = new UploadProgressDialogFragment();
        dismissPending = false;

        // A null result intent gives a null Uri, which makes upload return false.
        final Uri imageUri = data != null ? data.getData() : null;
        final Context appContext = activity.getApplicationContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean uploaded = upload(appContext, imageUri);
                if (uploaded) {
                    // The user is reloaded on the background thread, and only after a successful
                    // upload, so the broadcast comes after fresh data exists.
                    User.getInstance().updateSynchronously();
                }
                return uploaded;
            }

            @Override
            protected void onPostExecute(Boolean uploaded) {
                // Runs on the main thread. The dialog is dismissed whether or not the upload
                // worked; the update broadcast is sent only on success.
                dismissProgress();
                if (uploaded) {
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ACTION_USER_UPDATED));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return progressDialog;
    }

    private void dismissProgress() {
        dismissProgress(true);
    }

    /**
     * Waits for a registered activity. A dialog whose show() has not been carried out yet is
     * tried once more after the pending fragment transactions.
     */
    private void dismissProgress(boolean retryWhenNotShown) {
        Activity activity = activityRef != null ? activityRef.get() : null;
        // Nothing left to dismiss, so any pending state is cleared.
        if (progressDialog == null) {
            dismissPending = false;
            return;
        }
        // With no live activity, the dismissal waits for the next register call.
        if (activity == null || activity.isFinishing()) {
            dismissPending = true;
            return;
        }
        // A null fragment manager means the dialog is not attached yet.
        if (progressDialog.getFragmentManager() == null && retryWhenNotShown) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Passing false prevents a second repost.
                    dismissProgress(false);
                }
            });
            return;
        }
        // If the dialog is attached, it is dismissed. On the retry, the dialog reference is
        // cleared even when it is still unattached.
        if (progressDialog.getFragmentManager() != null) {
            // allowing state loss avoids the exception a dismiss throws after the activity has
            // saved its state.
            progressDialog.dismissAllowingStateLoss();
        }
        progressDialog = null;
        dismissPending = false;
    }

    /** Runs off the main thread. */
    static boolean upload(Context context, Uri imageUri) {
        String token = AuthenticationHelper.getLocalAccessToken();
        // Without an image Uri or a stored access token, nothing is sent.
        if (imageUri == null || TextUtils.isEmpty(token)) {
            CCLogger.warn(TAG, "upload", "no image or not signed in");
            return false;
        }

        HttpURLConnection connection = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(imageUri);
            // openInputStream may return null; treating that as an IOException sends it to the
            // same failure path.
            if (in == null) {
                throw new IOException("cannot open " + imageUri);
            }
            byte[] bytes = CompassHttpResult.readBytes(in);
            // The token travels URL-encoded in the query string.
            URL url = new URL(CompassUriBuilder.getBaseUrl() + "v3/user/photo?access_token=" + Uri.encode(token));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            CompassHttpResult.writeBody(connection, "image/jpeg", bytes);
            int status = connection.getResponseCode();
            // Only 2xx counts: 201 / 100 is 2 and is accepted, while 304 / 100 is 3 and is
            // rejected.
            if (status / 100 != 2) {
                CCLogger.warn(TAG, "upload", "server answered " + status);
                return false;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            CCLogger.error(TAG, "upload", "photo upload failed", e);
            return false;
        } finally {
            // The connection is disconnected on success and on every failure path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Public and static, so the framework can recreate the fragment after a configuration change.
     */
    public static class UploadProgressDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // An indeterminate spinner, since no upload progress is reported.
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.cc_dialog_uploading_photo));
            return dialog;
        }
    }
}
