/*
 * Shows attendees through an AttendeeListAdapter backed by an AttendeeListModel. The model is
 * built for the oid taken from the last path segment of the intent's URI, or for none. The title
 * defaults to the attendees string, and becomes the attendee's display name when that oid matches
 * a stored attendee with a non-empty name. The activity owns the BitmapHandler it gives the
 * adapter and closes it when destroyed.
 */
package com.pelnenix.bearing.client.eventguide.attendees;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ListView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.eventguide.controller.AttendeeListAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;

import java.io.IOException;

/**
 * The attendee list (nx://attendees), or one attendee (nx://attendees/&lt;oid&gt;).
 */
public class AttendeeListActivity extends FragmentActivity {
    private static final String TAG = AttendeeListActivity.class.getSimpleName();

    private BitmapHandler bitmapHandler;
    private AttendeeListModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendee_list);

        Uri data = getIntent() != null ? getIntent().getData() : null;
        String attendeeOid = data != null ? data.getLastPathSegment() : null;

        // This string comes from com.pelnenix.bearing.R, a different R class from the one used for
        // the layout and views.
        String title = getString(com.pelnenix.bearing.R.string.attendees_title);
        if (!TextUtils.isEmpty(attendeeOid)) {
            Attendee attendee = SyncObject.findFirstByOid(Attendee.class, attendeeOid);
            if (attendee != null && !TextUtils.isEmpty(attendee.getDisplayName())) {
                title = attendee.getDisplayName();
            }
        }
        setTitle(title);

        bitmapHandler = new BitmapHandlerFactory(this).getBitmapHandler();
        AttendeeListAdapter adapter = new AttendeeListAdapter(this, bitmapHandler);
        model = new AttendeeListModel(attendeeOid);
        adapter.setModel(model);

        ListView listView = (ListView) findViewById(R.id.attendee_list);
        listView.setAdapter(adapter);
        // load is called only after the adapter has the model and the list has the adapter.
        model.load();
    }

    @Override
    protected void onDestroy() {
        // A failure to close is only logged, so destruction always continues.
        if (bitmapHandler != null) {
            try {
                bitmapHandler.close();
            } catch (IOException e) {
                CCLogger.warn(TAG, "onDestroy", "Unable to close the bitmap handler");
            }
        }
        super.onDestroy();
    }
}
