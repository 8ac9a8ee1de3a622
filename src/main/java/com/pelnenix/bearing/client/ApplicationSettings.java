package com.pelnenix.bearing.client;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.model.AppSetting;

import java.util.Arrays;

/**
 * Feature switches. A stored app setting "feature_&lt;name&gt;" ("true"/"false") overrides the
 * shipped list R.array.enabled_features.
 */
public final class ApplicationSettings {

    private ApplicationSettings() {
    }

    public static boolean isFeatureEnabled(String name) {
        String stored = AppSetting.settingValueForName("feature_" + name);
        if (stored != null) {
            return Boolean.parseBoolean(stored);
        }
        String[] enabled = ApplicationDelegate.getContext().getResources().getStringArray(R.array.enabled_features);
        return Arrays.asList(enabled).contains(name);
    }
}
