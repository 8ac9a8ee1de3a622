/*
 * Builds a full-width TextView styled as a banner in onCreateView. In onStart it fills the view
 * with the name of the event that ActiveEventHelper finds for the host activity, so the text is
 * refreshed each time the fragment starts.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * The tablet banner above the guide's content: the active event's name.
 */
public class BannerFragment extends Fragment {

    public static final String BANNER_TAG = "banner_fragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned view is this TextView itself, which onStart relies on when it casts
        // getView().
        TextView banner = new TextView(inflater.getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        banner.setPadding(padding, padding, padding, padding);
        // Size 20 is in scaled pixels, the default unit of setTextSize.
        banner.setTextSize(20);
        banner.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.cc_guide_banner_text));
        banner.setBackgroundResource(R.color.cc_guide_banner_background);
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return banner;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no active or selected event the text is set to empty, clearing any earlier name.
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        ((TextView) getView()).setText(event != null ? event.getName() : "");
    }
}
