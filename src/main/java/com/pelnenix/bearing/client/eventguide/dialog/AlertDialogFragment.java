/*
 * Shows a general alert whose title, message and button labels travel in the fragment arguments,
 * so the text survives recreation. newInstance fills the arguments, and the caller may then call
 * setListener. onCreateDialog builds an AlertDialog and adds only the buttons whose label is
 * non-null. Each button passes the fragment itself to the listener.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The button clicks go to a DialogOnClickListener, which is not kept across recreation; without
 * one the buttons just close the dialog.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Argument keys shared by newInstance and onCreateDialog.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    public interface DialogOnClickListener {
        void doPositiveClick(AlertDialogFragment dialog);

        void doNegativeClick(AlertDialogFragment dialog);
    }

    /**
     * Held only in this field, so after recreation it is null until setListener is called again.
     */
    private DialogOnClickListener listener;

    /**
     * A null button label leaves that button out.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(DialogOnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments fall back to an empty bundle, giving a dialog with no title, no
        // message and no buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE));

        String positive = args.getString(ARG_POSITIVE);
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no listener the click only closes the dialog, as AlertDialog does after
                    // a button press.
                    if (listener != null) {
                        listener.doPositiveClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        // Same rule as the positive button: a null label means no negative button.
        String negative = args.getString(ARG_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.doNegativeClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
