/*
 * Shows the locations of the first stored map as text rows with a search field, and keeps the
 * marker manager across recreation by parceling it. onCreate wires the views, then either restores
 * the saved manager and repeats its query, or builds a new one that shows only persistent
 * locations. The manager calls back through the delegate methods to clear rows, add rows and show
 * the empty-state messages.
 */
package com.pelnenix.bearing.client.maps;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;

/**
 * The event map screen (nx://map). The map renderer is not part of this project: the marker list
 * (R.id.map_marker_list) stands in for it, one row (the location's name, tagged with its oid) per
 * marker. The search field (R.id.map_search) searches the locations when the user submits it.
 */
public class MapActivity extends FragmentActivity implements MapMarkerManager.MapMarkerManagerDelegate {
    private static final String STATE_MARKER_MANAGER = "map_marker_manager";

    private MapMarkerManager markerManager;
    private LinearLayout markerList;
    private TextView emptyMessage;
    private EditText searchField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        View root = findViewById(R.id.map_root);
        markerList = (LinearLayout) findViewById(R.id.map_marker_list);
        emptyMessage = (TextView) findViewById(R.id.map_empty_message);
        searchField = (EditText) findViewById(R.id.map_search);
        // Only the search action is handled; returning false for other actions leaves them to the
        // field's default handling.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                // markerManager is assigned later in onCreate, but this listener only runs on user
                // input after onCreate has returned, so it is set by then.
                markerManager.searchForMarkers(view.getText().toString());
                return true;
            }
        });

        Map map = Map.findFirstMap();
        // A missing map or a map with an empty name falls back to the map_title string, and the
        // same map, even if null, goes to a new manager.
        setTitle(map != null && !TextUtils.isEmpty(map.getName())
                ? map.getName() : getString(com.pelnenix.bearing.R.string.map_title));

        MapMarkerManager restored = savedInstanceState != null
                ? (MapMarkerManager) savedInstanceState.getParcelable(STATE_MARKER_MANAGER) : null;
        if (restored != null) {
            // The restored manager keeps its filter or search and its selected button.
            markerManager = restored;
            // The restored manager gets this activity as its delegate again before initViews and
            // reload, so its results reach the new views rather than nowhere.
            markerManager.setDelegate(this);
            markerManager.initViews(root);
            markerManager.reload();
        } else {
            markerManager = new MapMarkerManager(map, root, this);
            markerManager.initViews(root);
            markerManager.showPersistentOnly();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the manager lets a recreated activity repeat its last query instead of starting
        // over with persistent-only locations.
        outState.putParcelable(STATE_MARKER_MANAGER, markerManager);
    }

    /* MapMarkerManagerDelegate */

    @Override
    public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locations) {
        for (LocationWrapperFactory.BaseLocation location : locations) {
            TextView marker = new TextView(this);
            marker.setText(location.getName());
            marker.setTag(location.getOid());
            marker.setPadding(24, 16, 24, 16);
            // Rows are only appended here; clearing happens in removeAllMarkers, so rows from an
            // earlier result stay until that runs.
            markerList.addView(marker);
        }
        emptyMessage.setVisibility(View.GONE);
    }

    @Override
    public void removeAllMarkers() {
        markerList.removeAllViews();
    }

    @Override
    public void onNoMoreResults(boolean searchMode) {
        // The message appears only when no rows are shown, so a finished load that added rows
        // leaves it hidden.
        if (markerList.getChildCount() == 0) {
            emptyMessage.setText(com.pelnenix.bearing.R.string.map_no_locations);
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNoResultsForSearch() {
        emptyMessage.setText(com.pelnenix.bearing.R.string.map_no_search_results);
        emptyMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearSearch(View currentMode) {
        // Clearing the text runs no new query; only submitting the search action does.
        searchField.setText("");
    }
}
