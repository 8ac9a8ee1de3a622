/*
 * A ProgressDialog fixed to an indeterminate spinner. Its small Builder takes an activity,
 * resolves an optional message from a string resource and creates the dialog without showing it.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

public class SpinningProgressDialog extends ProgressDialog {

    public SpinningProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setIndeterminate(true);
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence message;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(int messageRes) {
            // The resource is resolved at once, so the activity must be usable when this is
            // called.
            message = activity.getString(messageRes);
            return this;
        }

        public SpinningProgressDialog makeDialog() {
            SpinningProgressDialog dialog = new SpinningProgressDialog(activity);
            // Without setMessage the dialog shows only the spinner.
            if (message != null) {
                dialog.setMessage(message);
            }
            return dialog;
        }
    }
}
