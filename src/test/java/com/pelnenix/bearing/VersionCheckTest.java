/*
 * Sets the stub server's version thresholds and checks what EventDirectoryController shows on
 * launch: a cancellable notice, a blocking unsupported dialog, or, when the check fails, no
 * dialog. Dialogs are found as DialogFragments by tag, and the positive button of either dialog
 * opens the store page. The app's version code is 1 here, because thresholds (1, 2) give a notice
 * and the server answers notice only for codes from minSupported up to below latest.
 */
package com.pelnenix.bearing;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VersionCheckTest extends AppTestBase {
    /**
     * URL is the store page the positive button must open; the tags name the notice and
     * unsupported DialogFragments.
     */
    static final String URL = "https://play.google.com/store/apps/details?id=com.pelnenix.apptAvysb4CXb",
            TAG_NOTICE_DIALOG = "tagAppVersionCheckerDialogNotice",
            TAG_UNSUPPORTED_DIALOG = "tagAppVersionCheckerDialogUnsupported";

    private ActivityController<EventDirectoryController> build() {
        return Robolectric.buildActivity(EventDirectoryController.class);
    }

    /**
     * Waits for the tagged DialogFragment to be added, then returns the AlertDialog it shows.
     */
    private AlertDialog dialog(EventDirectoryController a, String tag) throws Exception {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Presses the positive button and checks that the dialog is dismissed and a view intent for
     * URL is started.
     */
    private void click(EventDirectoryController a, AlertDialog d) throws Exception {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !d.isShowing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(URL, i.getDataString());
    }

    private void waitForDirectory(EventDirectoryController a) throws Exception {
        // The fragment tagged centerFragment marks the directory as shown past the version check.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("centerFragment") != null);
    }

    @Test
    public void noticeOffersUpdateThenContinuesAndOneArrivingWhileStoppedShowsOnceOnStart() throws Exception {
        StubServer.setVersionThresholds(1, 2);
        EventDirectoryController a = build().setup().get();
        AlertDialog d = dialog(a, TAG_NOTICE_DIALOG);
        ShadowAlertDialog s = shadowOf(d);
        assertEquals("Update available", s.getTitle().toString());
        assertTrue(s.getMessage().toString().startsWith("Version 2 of the app is available"));
        assertTrue(s.isCancelable());
        click(a, d);
        // Accepting the notice opens the store, and the directory still loads its three events.
        waitFor(() -> EventDirectoryTest.adapter(a) != null && EventDirectoryTest.adapter(a).getCount() == 3);

        // This controller is only created, not started: the notice answer gets stored in the
        // preferences, but no dialog may appear until start.
        ActivityController<EventDirectoryController> c = build().create();
        waitFor(() -> PreferencesHelper.getAppVersionCheckerNoticeResponseJson() != null);
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag(TAG_NOTICE_DIALOG));
        c.start();
        // Cancelling the notice clears the stored answer to an empty string and lets the directory
        // continue.
        dialog(c.get(), TAG_NOTICE_DIALOG).cancel();
        assertEquals("", PreferencesHelper.getAppVersionCheckerNoticeResponseJson());
        waitForDirectory(c.get());
    }

    @Test
    public void unsupportedIsStoredForLaterLaunchesUntilTheVersionChanges() throws Exception {
        StubServer.setVersionThresholds(2, 2);
        EventDirectoryController a = build().setup().get();
        AlertDialog d = dialog(a, TAG_UNSUPPORTED_DIALOG);
        assertFalse(shadowOf(d).isCancelable());
        click(a, d);
        // Accepting the unsupported dialog finishes the activity.
        assertTrue(a.isFinishing());

        // With thresholds (1, 1), version 1 is now supported, yet the stored unsupported answer is
        // shown again and the directory stays hidden.
        StubServer.setVersionThresholds(1, 1);
        EventDirectoryController b = build().setup().get();
        click(b, dialog(b, TAG_UNSUPPORTED_DIALOG));
        assertNull(b.getSupportFragmentManager().findFragmentByTag("centerFragment"));

        // Resetting the last run version to 0 makes this launch count as a version change. That
        // drops the stored answer, so the directory appears.
        PreferencesHelper.setLastAppVersionRun(0);
        EventDirectoryController c = build().setup().get();
        waitForDirectory(c);
        assertEquals("", PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson());
        assertNull(c.getSupportFragmentManager().findFragmentByTag(TAG_UNSUPPORTED_DIALOG));
    }

    @Test
    public void aFailedCheckCountsAsSupported() throws Exception {
        // With the server down the version check fails, and the directory must still appear.
        server.stop();
        try {
            waitForDirectory(build().setup().get());
        } finally {
            // start() builds a new server because stop() cleared the running one, and reassigning
            // server keeps later tests talking to it.
            server = StubServer.start();
        }
    }
}
