/*
 * Tests the attendee list and the map, both reached from the event guide's launch items. launch
 * opens evt1, navigates to the launch item at the given ordered position, checks which activity
 * the resulting intent resolves to, and builds that activity. row and markers render a list row or
 * the map's marker list as compact strings, so each assertion compares a single line.
 */
package com.pelnenix.bearing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.attendees.AttendeeListActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.maps.MapActivity;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttendeeMapTest extends AppTestBase {

    private <T extends Activity> ActivityController<T> launch(int position, Class<T> cls) throws Exception {
        openEvent("evt1");
        LaunchItem launchItem = LaunchItem.findAllOrdered().get(position);
        Robolectric.buildActivity(EventGuideController.class).setup().get().navigateToLaunchItem(launchItem.getUrl(), launchItem);
        Intent[] started = new Intent[1];
        // Assigns inside the condition so that the captured intent is the one that ended the wait.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Resolving through the package manager lets the check pass for an implicit intent as well
        // as an explicit one.
        assertEquals(cls.getName(), app.getPackageManager().resolveActivity(started[0], 0).activityInfo.name);
        return Robolectric.buildActivity(cls, started[0]).setup();
    }

    private String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The string starts with the image's visibility constant (0 visible, 4 invisible, 8 gone);
        // each of the four text views then adds |text when visible or |- when not. So 4|-|name||
        // means a hidden image, a hidden name, the centred name, and an empty title and
        // organisation.
        String text = "" + row.findViewById(R.id.list_item_async_image).getVisibility();
        for (int id : new int[]{R.id.cc_my_contact_contact_name, R.id.cc_my_contact_contact_name_centered,
                R.id.cc_my_contact_title, R.id.cc_my_contact_organization}) {
            TextView view = row.findViewById(id);
            text += view.getVisibility() == View.VISIBLE ? "|" + view.getText() : "|-";
        }
        return text;
    }

    @Test
    public void attendeeRowsShowTheirDetailsOrTheNameCentred() throws Exception {
        ListView list = launch(1, AttendeeListActivity.class).get().findViewById(R.id.attendee_list);
        // Rows load asynchronously, so the wait pins the count at five before any row is read.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("0|Jane Doe|-|Head of Platform|Northwind Labs", row(list, 0));
        assertEquals("4|-|Pat Quinn||", row(list, 4));
    }

    /**
     * A button of 0 means read without clicking; each marker adds its name plus a comma, and a
     * visible empty message is appended after the names.
     */
    private String markers(Activity map, int button) {
        if (button != 0) {
            map.findViewById(button).performClick();
        }
        LinearLayout list = map.findViewById(R.id.map_marker_list);
        String names = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            names += ((TextView) list.getChildAt(i)).getText() + ",";
        }
        TextView empty = map.findViewById(R.id.map_empty_message);
        return empty.getVisibility() == View.VISIBLE ? names + empty.getText() : names;
    }

    @Test
    public void mapButtonsFilterMarkers() throws Exception {
        ActivityController<MapActivity> controller = launch(2, MapActivity.class);
        MapActivity map = controller.get();
        assertEquals("Main Stage,Room A,Room B,", markers(map, 0));
        // Bookmarks loc4 directly in the event database, which the bookmark filter then reflects.
        StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT).execSQL("INSERT INTO bookmarks VALUES ('loc4')");
        assertEquals("Coffee Bar,Main Stage,Registration,Room A,Room B,", markers(map, R.id.cc_event_map_footer_location));
        // Tapping the reminder filter twice toggles it: the first tap shows no markers and the
        // empty message, the second brings back the default three.
        assertEquals("No locations to show.", markers(map, R.id.cc_event_map_footer_reminder));
        assertEquals("Main Stage,Room A,Room B,", markers(map, R.id.cc_event_map_footer_reminder));
        assertEquals("Coffee Bar,", markers(map, R.id.cc_event_map_footer_bookmark));

        Bundle state = new Bundle();
        // The saved state goes through a Parcel, so only what survives serialisation reaches the
        // rebuilt activity, which gets the same intent.
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        map = Robolectric.buildActivity(MapActivity.class, map.getIntent()).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        assertEquals("Coffee Bar,", markers(map, 0));
        assertTrue(map.findViewById(R.id.cc_event_map_footer_bookmark).isSelected());
        EditText search = map.findViewById(R.id.map_search);
        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("No locations match your search.", markers(map, 0));
        // Switching to the location filter clears the search text.
        markers(map, R.id.cc_event_map_footer_location);
        assertEquals("", search.getText().toString());
    }
}
