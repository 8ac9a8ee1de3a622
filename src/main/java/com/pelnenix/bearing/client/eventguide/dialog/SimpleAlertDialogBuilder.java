/*
 * Static helpers that show a plain alert with a title, a message and an OK button that only closes
 * it. The two named helpers pick fixed string resources and pass them to showAlert.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.util.CCLogger;

public class SimpleAlertDialogBuilder {

    private static final String TAG = SimpleAlertDialogBuilder.class.getSimpleName();

    public static void showCheckConnectivityDialog(Context context) {
        showAlert(context, R.string.cc_dialog_connectivity_title, R.string.cc_dialog_connectivity_message);
    }

    public static void showInvalidURLDialog(Context context) {
        showAlert(context, R.string.cc_dialog_invalid_url_title, R.string.cc_dialog_invalid_url_message);
    }

    /** Nothing is shown for a finishing activity or a context without a window. */
    public static void showAlert(Context context, int titleRes, int messageRes) {
        // A null context, or an activity that is already finishing, shows nothing.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        // A BadTokenException, which Android throws when the context has no usable window token,
        // is logged instead of crashing the caller.
        try {
            new AlertDialog.Builder(context)
                    .setTitle(titleRes)
                    .setMessage(messageRes)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (WindowManager.BadTokenException e) {
            CCLogger.warn(TAG, "showAlert", "cannot show a dialog in " + context);
        }
    }
}
