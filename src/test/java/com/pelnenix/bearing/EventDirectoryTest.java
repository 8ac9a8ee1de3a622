/*
 * Tests the event directory: first launch, row layout, restart and recreation, deep links through
 * the splash, and which preview events a user or an admin keeps. launch builds the directory with
 * an intent and waits for three listed events. adapter returns null until the centre list fragment
 * and its view exist, which is why each wait checks it for null first.
 */
package com.pelnenix.bearing;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.startup.StartupService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventDirectoryTest extends AppTestBase {

    private EventDirectoryController launch(Intent intent) throws Exception {
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class, intent).setup().get();
        waitFor(() -> adapter(activity) != null && adapter(activity).getCount() == 3);
        return activity;
    }

    static ListAdapter adapter(EventDirectoryController activity) {
        ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
        return list == null || list.getView() == null ? null : list.getListAdapter();
    }

    @Test
    public void firstLaunchListsTheServersEventsAndALaterOneNeedsNoStartup() throws Exception {
        EventDirectoryController activity = launch(new Intent(Intent.ACTION_MAIN));
        // On first launch no progress-dialog fragment is added, yet a dialog is showing.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progressDialogTag"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> StubServer.registeredDevices().containsValue(false));
        assertEquals("Harbour Tech Summit 2026", ((Event) adapter(activity).getItem(0)).getName());

        // A second launch in the same test must not start the startup service; the loop drains
        // every started service and checks each one.
        EventDirectoryController again = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        waitFor(() -> adapter(again) != null && adapter(again).getCount() == 3);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertNotEquals(StartupService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aRowShowsItsWholeTimelineAndPlacesItsCardAgainWhenTheCardGrows() throws Exception {
        EventDirectoryController activity = launch(new Intent(Intent.ACTION_MAIN));
        View row = adapter(activity).getView(0, null, (ViewGroup) activity.findViewById(android.R.id.list));
        View timeline = row.findViewById(R.id.cc_ed_card_timeline);
        View card = row.findViewById(R.id.cc_event_directory_white_card);
        // Two passes: the second comes after raising the card's minimum height by 40, so the row
        // is measured and laid out again with a taller card. In each pass the laid-out sizes must
        // equal the measured ones.
        for (int pass = 0; pass < 2; pass++) {
            // An exact width of 480 and an unspecified height let the row choose its own height.
            row.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, 480, 400);
            assertEquals(timeline.getMeasuredWidth(), timeline.getWidth());
            assertEquals(card.getMeasuredHeight(), card.getHeight());
            card.setMinimumHeight(card.getHeight() + 40);
        }
    }

    @Test
    public void aRestartedDirectoryRefreshesTheUserAgainAndARecreatedOneIsInitialized() throws Exception {
        ActivityController<EventDirectoryController> controller = Robolectric.buildActivity(EventDirectoryController.class).setup();
        waitFor(() -> adapter(controller.get()) != null && adapter(controller.get()).getCount() == 3);
        signIn("usr1", "token-user");
        // After signing in as a plain user, a stop and restart must refresh the user, which drops
        // the list from three events to two.
        controller.pause().stop().start().resume();
        waitFor(() -> adapter(controller.get()).getCount() == 2);
        controller.recreate();
        // Empty permission arrays are fed to the recreated activity with no assertion; the test
        // passes if nothing throws.
        controller.get().onRequestPermissionsResult(0, new String[0], new int[0]);
    }

    @Test
    public void deepLinkOpensTheEventThroughTheSplash() throws Exception {
        // A deep link naming an existing event finishes the directory and starts the splash with
        // that event as a parcelable extra.
        EventDirectoryController activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nx://eventDirectory?event_oid=evt2")));
        waitFor(activity::isFinishing);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashController.class.getName(), started.getComponent().getClassName());
        assertEquals("evt2", ((Event) started.getParcelableExtra("com.pelnenix.activeEvent")).getOid());

        // An unknown oid still leads to the splash, which finishes at once and sends the app back
        // to the directory.
        activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nx://eventDirectory?event_oid=nope")));
        waitFor(activity::isFinishing);
        SplashController splash = Robolectric.buildActivity(SplashController.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(EventDirectoryController.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dissociatedPreviewEventsGoForUsersAndStayForAdmins() throws Exception {
        // An admin keeps preview event evt3 in storage; a plain user signed in afterwards sees two
        // events, with evt3 deleted and evt1 still present.
        signIn("usr2", "token-admin");
        launch(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> User.getInstance().isAdminAtAppLevel());
        assertNotNull(SyncObject.findFirstByOid(Event.class, "evt3"));

        signIn("usr1", "token-user");
        EventDirectoryController user = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        waitFor(() -> adapter(user) != null && adapter(user).getCount() == 2);
        assertNull(SyncObject.findFirstByOid(Event.class, "evt3"));
        assertNotNull(SyncObject.findFirstByOid(Event.class, "evt1"));
    }
}
