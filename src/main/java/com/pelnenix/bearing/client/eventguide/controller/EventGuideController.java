package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.eventcompass.EventCompassFragment;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasExpandableFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event guide's home: the drawer (launch items and menu) and the event compass in the centre.
 */
public class EventGuideController extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            String drawerTag = ApplicationDelegate.isTablet() ? "drawerFragmentTablet" : "drawerFragmentPhone";
            Fragment center = new EventCompassFragment();
            // the extras a push or nx url sent along (e.g. the compass "tab")
            Bundle extraData = getIntent().getBundleExtra("com.pelnenix.extraData");
            if (extraData != null) {
                center.setArguments(extraData);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.drawer_container, new EventExtrasExpandableFragment(), drawerTag)
                    .add(R.id.container, center, "centerFragment")
                    .commit();
        }

        if (getActiveEvent() != null) {
            setTitle(getActiveEvent().getName());
        }
    }
}
