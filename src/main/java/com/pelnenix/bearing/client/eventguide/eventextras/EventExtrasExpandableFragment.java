/*
 * Builds the guide's side drawer from a layout that holds a list of launch items and a fixed set
 * of menu entries. onCreateView wires each entry in MENU_IDS to one click listener, which builds a
 * MenuItemSelectionHandler from the host activity. onStart loads the launch items on a background
 * task, and onResume shows or hides the account entries by sign-in state. loadTask holds the
 * pending load so that a new load or onStop can cancel it. The view fields are cleared in
 * onDestroyView, so a late result does not touch a destroyed layout.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;

import java.util.List;

/**
 * The guide's drawer: the event's launch items, then the menu entries (R.id.action_*), which go
 * through MenuItemSelectionHandler to the hosting GuideActivity.
 */
public class EventExtrasExpandableFragment extends Fragment {

    /**
     * Each id must exist in fragment_event_extras, because onCreateView calls setOnClickListener
     * on the result of findViewById without a null check.
     */
    private static final int[] MENU_IDS = {
            R.id.action_back_to_all_events, R.id.action_my_badge, R.id.action_edit_profile_photo,
            R.id.action_profile_setting, R.id.action_account_setting, R.id.action_settings,
            R.id.action_diagnostic_tools, R.id.action_signin, R.id.action_signout
    };
    /** entries shown only to a signed-in user */
    private static final int[] SIGNED_IN_IDS = {
            R.id.action_signout, R.id.action_edit_profile_photo, R.id.action_profile_setting,
            R.id.action_account_setting
    };

    private ScrollView scrollView;
    private LinearLayout launchItemsContainer;
    /**
     * The pending launch-item load, or null; it is replaced on each load and cleared in onStop.
     */
    private AsyncTask<Void, Void, List<LaunchItem>> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_extras, container, false);
        scrollView = (ScrollView) view.findViewById(R.id.cc_event_extras_scroll);
        launchItemsContainer = (LinearLayout) view.findViewById(R.id.cc_event_extras_launch_items);

        View.OnClickListener menuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler is made per click from the current activity, so a click while
                // detached, or in a host without the actions interface, does nothing.
                if (getActivity() instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                    new MenuItemSelectionHandler((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity())
                            .handleMenuItemSelection(v.getId());
                }
            }
        };
        for (int id : MENU_IDS) {
            view.findViewById(id).setOnClickListener(menuClick);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Launch items reload each time the fragment starts, so changes made while it was stopped
        // appear.
        loadLaunchItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so signing in or out on another screen shows up on return.
        updateAccountEntries();
    }

    @Override
    public void onStop() {
        if (loadTask != null) {
            // cancel(false) does not interrupt a running query; the isCancelled check in
            // onPostExecute keeps a cancelled result off the screen.
            loadTask.cancel(false);
            loadTask = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a load finishing after the view is gone sees a null container and skips
        // showLaunchItems.
        scrollView = null;
        launchItemsContainer = null;
        super.onDestroyView();
    }

    /** Back to the top of the drawer, with the launch items reloaded. */
    public void returnDefaultView() {
        // A null scrollView, before the view exists or after it is destroyed, skips the scroll.
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
        // Reloads only while attached, because building the rows needs the activity.
        if (isAdded()) {
            loadLaunchItems();
        }
    }

    public void hideDiagnosticTool() {
        View view = getView();
        // Does nothing before the view exists or after it is gone.
        if (view != null) {
            view.findViewById(R.id.action_diagnostic_tools).setVisibility(View.GONE);
        }
    }

    private void updateAccountEntries() {
        View view = getView();
        if (view == null) {
            return;
        }
        boolean signedIn = AuthenticationHelper.isAuthenticated();
        for (int id : SIGNED_IN_IDS) {
            // Entries are hidden with GONE rather than INVISIBLE, so they take no space in the
            // drawer.
            view.findViewById(id).setVisibility(signedIn ? View.VISIBLE : View.GONE);
        }
        // Sign-in is the one entry shown only to signed-out users, the inverse of SIGNED_IN_IDS.
        view.findViewById(R.id.action_signin).setVisibility(signedIn ? View.GONE : View.VISIBLE);
    }

    private void loadLaunchItems() {
        // A load that is still pending is cancelled, so only the newest result fills the list.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        loadTask = new NamedAsyncTask<Void, Void, List<LaunchItem>>() {
            @Override
            protected List<LaunchItem> doNamedInBackground(Void... params) {
                return LaunchItem.findAllOrdered();
            }

            @Override
            protected void onPostExecute(List<LaunchItem> items) {
                if (!isCancelled() && launchItemsContainer != null) {
                    showLaunchItems(items);
                }
            }
        };
        loadTask.execute();
    }

    private void showLaunchItems(List<LaunchItem> items) {
        // Old rows are removed first, so a null result leaves the launch-item list empty.
        launchItemsContainer.removeAllViews();
        if (items == null) {
            return;
        }
        for (final LaunchItem item : items) {
            TextView row = new TextView(getActivity(), null, 0, R.style.CcEventExtrasRow);
            row.setText(item.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows without a URL ignore taps, as does a host that is not a GuideActivity.
                    if (getActivity() instanceof GuideActivity && item.getUrl() != null) {
                        ((GuideActivity) getActivity()).navigateToLaunchItem(item.getUrl(), item);
                    }
                }
            });
            launchItemsContainer.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
