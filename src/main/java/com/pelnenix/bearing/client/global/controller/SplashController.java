/*
 * Shows only a centred spinner while it works out which event to open. The intent's parcel is
 * replaced by the stored row when one exists and becomes the selected event. It is then either
 * sent straight to the guide or handed to a headless EventDownloadHelper fragment, whose listener
 * callbacks come back here. Each exit path calls finish, so this screen does not stay on the back
 * stack.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

/**
 * Selects the event of the "com.pelnenix.activeEvent" extra and opens its guide; an event not yet
 * downloaded is prepared first (EventDownloadHelper), a failure closes this screen. With no event
 * the user goes back to the event directory.
 */
public class SplashController extends FragmentActivity implements EventDownloadHelper.EventPreparedListener {

    private static final String TAG = SplashController.class.getSimpleName();
    private static final String EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent";

    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is built in code and holds only a progress bar centred in a frame.
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        event = getIntent().getParcelableExtra(EXTRA_ACTIVE_EVENT);
        if (event == null) {
            CCLogger.warn(TAG, "onCreate", "no event to open");
            startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
            finish();
            return;
        }
        // the stored row knows best whether the event is downloaded
        Event stored = SyncObject.findFirstByOid(Event.class, event.getOid());
        // With no stored row, the event from the intent is used as it came.
        if (stored != null) {
            event = stored;
        }
        // Set before the branch, so the event is already selected when the guide opens directly
        // and while it is being prepared.
        Event.setSelectedEvent(event);

        if (event.isDownloaded()) {
            openGuide();
        } else if (savedInstanceState == null) {
            // after a recreation the retained helper is still preparing the event
            EventDownloadHelper helper = new EventDownloadHelper();
            // commitNow adds the helper synchronously, so it is attached to this activity before
            // prepareEvent starts.
            getSupportFragmentManager().beginTransaction().add(helper, "download_manager").commitNow();
            helper.prepareEvent(event.getOid());
        }
    }

    @Override
    public void onEventPrepared(String eventOid) {
        // Read again after preparation so the guide gets the row as it now stands; if none is
        // found, the event chosen in onCreate stays selected.
        Event prepared = SyncObject.findFirstByOid(Event.class, eventOid);
        if (prepared != null) {
            event = prepared;
            Event.setSelectedEvent(event);
        }
        openGuide();
    }

    @Override
    public void onEventPrepareFailed(String eventOid) {
        Toast.makeText(this, R.string.cc_event_open_failed_message, Toast.LENGTH_LONG).show();
        finish();
    }

    private void openGuide() {
        Intent intent = new Intent(this, EventGuideController.class);
        // The guide receives the event under the same extra key this screen read it from.
        intent.putExtra(EXTRA_ACTIVE_EVENT, event);
        startActivity(intent);
        // Finishing here keeps the splash out of the back stack once the guide is open.
        finish();
    }
}
