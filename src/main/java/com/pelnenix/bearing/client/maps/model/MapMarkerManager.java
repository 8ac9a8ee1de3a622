/*
 * Connects three filter header views (all locations, bookmarks, reminders) to a marker data source
 * and forwards the data source's results to a weakly held delegate that draws or removes markers.
 * initViews must run before any show or select method, since those dereference the view fields; it
 * finds the views, restores the selection stored in _selected and wires one shared click listener.
 * A click goes through updateSelectedState, which clears markers and either toggles the filter off
 * (persistent markers only) or applies the filter matching the view's tag. Parceling keeps the
 * map, data source and selection but not the views or delegate, so both must be set again after
 * restoring.
 */
package com.pelnenix.bearing.client.maps.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/* This class serves as a generic delegate for any Activity/Fragment that has a map contianer with a "Bookmark",
   "Reminder", and "All Locations" like header.
 */
public class MapMarkerManager implements Parcelable, CCMapConstants, MapMarkerDataSource.MapMarkerDataSourceDelegate {

    private static final String TAG = MapMarkerManager.class.getSimpleName();
    Map _map;

    View _allLocations;

    View _bookmarks;

    View _reminders;

    /**
     * Weak so this manager does not keep the delegate alive; once it is collected, every callback
     * to it is skipped.
     */
    WeakReference<MapMarkerManagerDelegate> _delegate;

    /**
     * Created lazily by getDataSource, which is also the fallback when a parcel held no data
     * source.
     */
    MapMarkerDataSource _dataSource;

    /**
     * Holds the three header views; filled by initViews, so it is empty right after construction.
     */
    final Set<View> _buttons;

    /**
     * View id of the selected filter button, or 0 when none is selected.
     */
    int _selected;

    // keep track of the callout items clicked in the map
    LocationWrapperFactory.BaseLocation currentCalloutLocation;

    public MapMarkerManager(Map map, View parent, MapMarkerManagerDelegate delegate) {
        _map = map;
        _buttons = new HashSet<View>();
        setDelegate(delegate);
    }

    /**
     * The buttons set is created after reading, and the delegate is left unset, so getDelegate
     * returns null until setDelegate is called.
     */
    public MapMarkerManager(Parcel parcel) {
        readFromParcel(parcel);
        getDataSource().setDelegate(this);
        _buttons = new HashSet<View>();
    }

    /**
     * Builds the data source from _map on first use and registers this manager as its delegate so
     * results flow back through onReceiveResults.
     */
    public MapMarkerDataSource getDataSource() {
        if (_dataSource == null) {
            _dataSource = new MapMarkerDataSource(_map);
            _dataSource.setDelegate(this);
        }
        return _dataSource;
    }

    public void setDelegate(MapMarkerManagerDelegate delegate) {
        _delegate = new WeakReference<MapMarkerManagerDelegate>(delegate);
    }

    public MapMarkerManagerDelegate getDelegate() {
        return _delegate != null ? _delegate.get() : null;
    }

    /* ---------------------------------------------------------------------------------------------------------------
        MapMarkerDataSourceDelegate
    ---------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onReceiveResults(LocationWrapperFactory.BaseLocation... locations) {
        if (getDelegate() != null) {
            getDelegate().showMarkersAtLocations(locations);
        }
    }

    @Override
    public void onNoMoreResults(boolean forced) {
        if (getDelegate() != null) {
            getDelegate().onNoMoreResults(forced);
        }
    }

    @Override
    public void onNoResults() {
        // The data source's no-results signal is reported to the delegate as onNoResultsForSearch.
        if (getDelegate() != null) {
            getDelegate().onNoResultsForSearch();
        }
    }

    public void setCurrentCalloutLocation(LocationWrapperFactory.BaseLocation location){
        currentCalloutLocation = location;
    }

    public LocationWrapperFactory.BaseLocation getCurrentCalloutLocation(){
        return currentCalloutLocation;
    }

    /* ---------------------------------------------------------------------------------------------------------------
        Parcelable implementation
    ---------------------------------------------------------------------------------------------------------------*/

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here (map, data source, selection) must match the read order in
     * readFromParcel. A null _dataSource is written as is and rebuilt by getDataSource on restore.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(_map, flags);
        out.writeParcelable(_dataSource, flags);
        out.writeInt(_selected);
    }

    void readFromParcel(Parcel in) {
        _map        = in.readParcelable(Map.class.getClassLoader());
        _dataSource = in.readParcelable(MapMarkerDataSource.class.getClassLoader());
        _selected   = in.readInt();
    }

    public static final Parcelable.Creator<MapMarkerManager> CREATOR = new Parcelable.Creator<MapMarkerManager>() {
        public MapMarkerManager createFromParcel(Parcel in) {
            return new MapMarkerManager(in);
        }

        public MapMarkerManager[] newArray(int size) {
            return new MapMarkerManager[size];
        }
    };

    /* ---------------------------------------------------------------------------------------------------------------
        Methods
    ---------------------------------------------------------------------------------------------------------------*/

    public void initViews(View parent) {

        // A null parent leaves the views and listeners untouched.
        if (parent != null) {
            _buttons.clear();

            _allLocations   = parent.findViewById(R.id.cc_event_map_footer_location);
            _bookmarks      = parent.findViewById(R.id.cc_event_map_footer_bookmark);
            _reminders      = parent.findViewById(R.id.cc_event_map_footer_reminder);

            _buttons.add(_allLocations);
            _buttons.add(_bookmarks);
            _buttons.add(_reminders);

            // Restores the selection after parceling: the button whose id equals the saved
            // _selected is marked selected; with _selected 0, none are.
            for (View aView : _buttons) {
                if (aView.getId() == _selected) {
                    aView.setSelected(true);
                } // if
            }
            initButtonClickAction(parent);
        }
    }

    /**
     * Example: with bookmarks selected, tapping reminders applies the reminders filter and
     * deselects the other two; tapping reminders again deselects it, sets _selected to 0 and falls
     * back to persistent markers.
     */
    protected synchronized void updateSelectedState(View view) {

        // Set before the branch so the else path can tell which buttons to deselect; the selected
        // path resets it to 0.
        _selected = view.getId();
        clearMarkers();

        if (view.isSelected()) {

            view.setSelected(false);
            _selected = 0;
            showPersistentOnly();

        } else {
            // Lets the delegate clear any search text before a filter replaces the markers.
            if (getDelegate() != null) {
                getDelegate().clearSearch(view);
            }
            showMarkersForView((String) view.getTag());
            for (View button : _buttons) {
                if (button.getId() != _selected) {
                    button.setSelected(false);
                } // if
            }
        }
    }

    protected void initButtonClickAction(View parentView) {
        if (parentView != null) {
            View.OnClickListener buttonListener = new View.OnClickListener() {

				@Override
                public void onClick(View view) {
                    if (DebugConstants.DEBUG) { CCLogger.log(TAG, "onClick: "); }
                    updateSelectedState(view);
                }

            };

            for (View button : _buttons) {
                button.setOnClickListener(buttonListener);
            }
        }
    }

    /**
     * Only the tags "allLocations", "bookmarks" and "reminders" load markers; any other tag, or
     * null, loads nothing.
     */
    protected void showMarkersForView(String viewTag) {

        if ("allLocations".equals(viewTag)) {
            showAllMarkers();
        } else if ("bookmarks".equals(viewTag)) {
            showBookmarkedMarkers();
        } else if ("reminders".equals(viewTag)) {
            showReminderMarkers();
        }

    }

    /**
     * Leaves no filter button selected, as used before a search so the header does not show a
     * stale filter.
     */
    public void clearButtonStates() {

        for (View toSelect : _buttons) {
            toSelect.setSelected(false);
        } // for

        _selected = 0;
    }

    /**
     * Loads with the NONE filter, used when the user toggles off the active filter button.
     */
    public void showPersistentOnly() {

        if (DebugConstants.DEBUG) { CCLogger.log(TAG, "showPersistedOnly: "); }

        getDataSource().applyFilter(MapFilterMode.NONE).load();
    }

    /**
     * The show methods apply a filter, load it, then mark their own button and id as selected;
     * they do not deselect the other buttons, which updateSelectedState does.
     */
    public void showAllMarkers() {

        if (DebugConstants.DEBUG) { CCLogger.log(TAG, "showAllMarkers: "); }
        getDataSource().applyFilter(MapFilterMode.ALL).load();

        // UI transition
        _allLocations.setSelected(true);
        _selected = _allLocations.getId();

    }

    /**
     * Keeps the current filter; only the delegate's markers are removed before the data source
     * reloads.
     */
    public void reload() {
        clearMarkers();
        getDataSource().reload();
    }

    public void showBookmarkedMarkers() {

        if (DebugConstants.DEBUG) { CCLogger.log(TAG, "showBookmarkedMarkers: "); }
        getDataSource().applyFilter(MapFilterMode.BOOKMARKS).load();

        // UI transition
        _bookmarks.setSelected(true);
        _selected = _bookmarks.getId();

    }

    public void showReminderMarkers() {

        if (DebugConstants.DEBUG) { CCLogger.log(TAG, "showReminderMarkers: "); }
        getDataSource().applyFilter(MapFilterMode.REMINDERS).load();

        // UI transition
        _reminders.setSelected(true);
        _selected = _reminders.getId();

    }

    /**
     * Clears markers and filter state first so search results are not mixed with a filter's
     * markers.
     */
    public void searchForMarkers(String query) {

        // reset mode for search
        clearMarkers();
        clearButtonStates();
        getDataSource().search(query);
    }

    /**
     * A null or empty array is ignored entirely: markers and button states stay as they were.
     */
    public void searchForMarkers(Object[] locations) {
        if (locations != null && locations.length > 0) {

            // reset mode for search
            clearMarkers();
            clearButtonStates();
            getDataSource().search(locations);
        }
    }

    /**
     * Implemented by the screen that owns the map; all calls come through this manager, and only
     * while the weak reference still holds.
     */
    public interface MapMarkerManagerDelegate {
        void onNoResultsForSearch();

        /**
         * Called when a number of locations have been returned.
         *
         * @param locations multiple BaseLocation objects to be shown on map
         */
        void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locations);

        /**
         * Called when a filter button is selected. Cannot count on
         * having a query string, but need to clear the search bar, typically.
         *
         * @param currentMode the button selected
         */
        void clearSearch(View currentMode);

        /**
         * Used to signify no Marker items will be returned until map is refreshed.
         *
         * @param searchMode is TRUE while searching
         */
        void onNoMoreResults(boolean searchMode);

        //Reset selection for any markers
        void removeAllMarkers();
    }

    /**
     * Removal is delegated, since this manager holds no markers itself.
     */
    public void clearMarkers() {
        if (getDelegate() != null) {
            getDelegate().removeAllMarkers();
        }
    }

    /**
     * Falls back to the all-locations id only when nothing is selected, but marks the
     * all-locations view selected in either case.
     */
    public void selectDefaultButton() {
        if (_selected == 0) {
            _selected = _allLocations.getId();
        }
        _allLocations.setSelected(true);
    }
}
