package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The guide's centre screen: the selected event's social wall (filtered feed).
 */
public class EventCompassFragment extends Fragment {
    private SocialWallModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_compass, container, false);

        model = new SocialWallModel(SocialWallModel.Type.FILTERED);
        SocialWallAdapter adapter = new SocialWallAdapter(model, getActivity());
        if (getActivity() instanceof GuideActivity) {
            adapter.setBitmapHandler(((GuideActivity) getActivity()).getBitmapHandler());
        }

        ListView listView = (ListView) view.findViewById(R.id.event_compass_list);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the wall shows, so likes and comment counts made elsewhere appear.
        model.load();
    }
}
