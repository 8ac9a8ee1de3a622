package com.pelnenix.bearing.client;

import com.pelnenix.apptAvysb4CXb.R;

import java.util.Arrays;

/**
 * Feature switches: the features listed in the shipped array R.array.enabled_features are on.
 */
public final class ApplicationSettings {

    private ApplicationSettings() {
    }

    public static boolean isFeatureEnabled(String name) {
        String[] enabled = ApplicationDelegate.getContext().getResources().getStringArray(R.array.enabled_features);
        return Arrays.asList(enabled).contains(name);
    }
}
