/*
 * Lists every stored Event ordered by start date and opens one when tapped. It reads the list on
 * every onStart, and while started it also rereads whenever the local
 * "com.pelnenix.eventDataChanged" broadcast arrives. Each read runs on a background thread, and
 * its result replaces the adapter's contents on the main thread. A tap finds or adds the
 * EventDownloadHelper tagged "download_manager" in the activity's fragment manager and asks it to
 * prepare the event by oid. Because of this, repeated taps share one helper.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The events of the APP database by start date; a tap has the "download_manager" fragment prepare
 * and open the event.
 */
public class EventDirectoryFragment extends ListFragment {

    private static final String TAG = EventDirectoryFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    private EventAdapter adapter;
    /**
     * The read in flight, if any. It is kept so a newer read or onStop can cancel it.
     */
    private AsyncTask<Void, Void, List<Event>> loadTask;

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts only trigger reloads while
     * the fragment is started.
     */
    private final BroadcastReceiver eventDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadEvents();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        // A null divider with zero height removes the line between rows; each row draws its own
        // bottom line instead (see getView).
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundResource(R.color.cc_guide_list_background);
        setEmptyText(getString(R.string.cc_event_directory_empty));

        adapter = new EventAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(eventDataChangedReceiver, new IntentFilter("com.pelnenix.eventDataChanged"));
        // Reloads on every start, so changes made while the fragment was stopped, when the
        // receiver was off, are picked up.
        loadEvents();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(eventDataChangedReceiver);
        // cancel(false) lets a running query finish, but onCancelled runs instead of
        // onPostExecute, so the result is dropped.
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
        super.onStop();
    }

    /** The newest read replaces any running one. */
    private void loadEvents() {
        // Cancelling the older task keeps a slow, stale result from overwriting a newer one.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new NamedAsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doNamedInBackground(Void... params) {
                // No filter (both arguments null), with start_date passed as the ordering.
                return SyncObject.findAll(Event.class, null, null, "start_date");
            }

            @Override
            protected void onPostExecute(List<Event> events) {
                // Results are dropped for a cancelled task, when there is no adapter yet, or once
                // the fragment has left its activity.
                if (isCancelled() || adapter == null || !isAdded()) {
                    return;
                }
                if (DEBUG) CCLogger.log(TAG, "loadEvents", "events: " + (events == null ? 0 : events.size()));
                // With notify-on-change off, clear and addAll don't each redraw the list; the
                // single notifyDataSetChanged below redraws it once. A null result leaves the list
                // empty, which shows the empty text.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                if (events != null) {
                    adapter.addAll(events);
                }
                adapter.notifyDataSetChanged();
            }
        };
        loadTask.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Event event = adapter.getItem(position);
        // A missing activity means the fragment is detached, so there is no fragment manager to
        // use.
        if (event == null || getActivity() == null) {
            return;
        }
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // Reuses the helper if one is already added. It retains itself, so it may have outlived an
        // earlier activity instance with requests still pending.
        Fragment fragment = manager.findFragmentByTag("download_manager");
        EventDownloadHelper helper;
        if (fragment instanceof EventDownloadHelper) {
            helper = (EventDownloadHelper) fragment;
        } else {
            helper = new EventDownloadHelper();
            // commitNow adds the helper right away. A quick second tap then finds it instead of
            // adding a duplicate, and its onCreate has registered the result receiver before
            // prepareEvent is called.
            manager.beginTransaction().add(helper, "download_manager").commitNow();
        }
        helper.prepareEvent(event.getOid());
    }

    /**
     * Resource 0 is never inflated, because getView inflates its own row layout.
     */
    private static class EventAdapter extends ArrayAdapter<Event> {
        private final LayoutInflater inflater;
        /**
         * A medium-length date format in the default locale, reused for every row.
         */
        private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        EventAdapter(Context context) {
            super(context, 0, new ArrayList<Event>());
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. The cast requires the row layout's root to be
            // a MyEventsListItemLayout.
            MyEventsListItemLayout row = (MyEventsListItemLayout) (convertView != null ? convertView
                    : inflater.inflate(R.layout.list_item_event_directory, parent, false));
            Event event = getItem(position);

            TextView name = (TextView) row.findViewById(R.id.cc_event_directory_event_name);
            name.setText(event.getName());

            Date startDate = event.getStartDate();
            TextView date = (TextView) row.findViewById(R.id.list_item_date);
            // A missing start date shows blank text, which also clears any date left in a recycled
            // row.
            date.setText(startDate != null ? dateFormat.format(startDate) : "");

            // Every row except the last draws a bottom line. For example, with 3 events, positions
            // 0 and 1 draw it and position 2 does not.
            row.bottomLineEnabled(position < getCount() - 1);
            row.circleEnabled(isUpcoming(startDate));
            return row;
        }

        /**
         * An event counts as upcoming if it starts at or after today's local midnight. For
         * example, at 15:00, an event that started at 09:00 today still counts, but one from
         * yesterday does not.
         */
        private static boolean isUpcoming(Date startDate) {
            if (startDate == null) {
                return false;
            }
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return !startDate.before(today.getTime());
        }
    }
}
