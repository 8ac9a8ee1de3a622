/*
 * Shows the result of a version check, with the status string deciding the buttons and what
 * closing the dialog means. The arguments set in newInstance carry the title, message, download
 * URL and status, and onCreateDialog reads them. isNotice compares the status with NOTICE,
 * ignoring case. Clicks and dismissals go to the host activity when it implements
 * AppVersionCheckerClickListener. getListener looks the host up again on each call, so no
 * reference is held across recreation.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.apptAvysb4CXb.R;

/**
 * The version-check verdict. NOTICE: "Update" or "Later", and closing it continues startup.
 * UNSUPPORTED: only "Update", which also closes the app. The clicks go to the host activity, which
 * implements AppVersionCheckerClickListener.
 */
public class AppVersionCheckerDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_DOWNLOAD_URL = "download_url";
    private static final String ARG_STATUS = "status";

    /**
     * Any other status, including null, is handled as unsupported.
     */
    private static final String STATUS_NOTICE = "NOTICE";

    public interface AppVersionCheckerClickListener {
        void doPositiveClick(String downloadUrl, boolean killApp);

        void doDialogDismiss();
    }

    public static AppVersionCheckerDialog newInstance(String title, String message, String downloadUrl, String status) {
        AppVersionCheckerDialog dialog = new AppVersionCheckerDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_DOWNLOAD_URL, downloadUrl);
        args.putString(ARG_STATUS, status);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String downloadUrl = args.getString(ARG_DOWNLOAD_URL);
        // Read once here; the positive button's click handler uses this captured value.
        final boolean notice = isNotice();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(R.string.cc_button_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppVersionCheckerClickListener listener = getListener();
                        if (listener != null) {
                            // Status "notice" gives killApp false; status "UNSUPPORTED" or none
                            // gives true.
                            listener.doPositiveClick(downloadUrl, !notice);
                        }
                    }
                });
        // Later has a null click listener, so it only closes the dialog; onDismiss then continues
        // startup.
        if (notice) {
            builder.setNegativeButton(R.string.cc_button_later, null);
        }
        return builder.create();
    }

    /**
     * A NOTICE dialog closed by the user (any button or back) continues startup. Not when the
     * dialog only goes away because the activity is being recreated or destroyed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // The isChangingConfigurations and isFinishing checks skip dismissals caused by rotation
        // or by the activity closing, so only a user's close reaches doDialogDismiss.
        if (isNotice() && activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            AppVersionCheckerClickListener listener = getListener();
            if (listener != null) {
                listener.doDialogDismiss();
            }
        }
    }

    /**
     * Reads the arguments directly and gives false when they are missing.
     */
    private boolean isNotice() {
        return getArguments() != null && STATUS_NOTICE.equalsIgnoreCase(getArguments().getString(ARG_STATUS));
    }

    private AppVersionCheckerClickListener getListener() {
        Activity activity = getActivity();
        // Null when the host does not implement the interface; callers then do nothing.
        return activity instanceof AppVersionCheckerClickListener ? (AppVersionCheckerClickListener) activity : null;
    }
}
