/*
 * Stores a few app-wide values in the default shared preferences of the application context: a
 * screenshot-mode flag, the version code of the last run, and two JSON strings from the version
 * checker, one for a notice and one for an unsupported answer. Every getter and setter fetches the
 * preferences afresh through preferences(), so the class caches no state of its own and any call
 * order works.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

public final class PreferencesHelper {
    private static final String KEY_SCREENSHOT_MODE = "screenshot_mode";
    private static final String KEY_LAST_APP_VERSION_RUN = "last_app_version_run";
    private static final String KEY_VERSION_CHECKER_NOTICE = "app_version_checker_notice_response_json";
    private static final String KEY_VERSION_CHECKER_UNSUPPORTED = "app_version_checker_unsupported_response_json";

    private PreferencesHelper() {
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }

    public static boolean getIsScreenshotMode() {
        return preferences().getBoolean(KEY_SCREENSHOT_MODE, false);
    }

    public static void setIsScreenshotMode(boolean screenshotMode) {
        // apply() updates the in-memory preferences at once, so the next getter sees the new
        // value, while the write to disk finishes in the background.
        preferences().edit().putBoolean(KEY_SCREENSHOT_MODE, screenshotMode).apply();
    }

    /** -1 before the first run. */
    public static int getLastAppVersionRun() {
        return preferences().getInt(KEY_LAST_APP_VERSION_RUN, -1);
    }

    public static void setLastAppVersionRun(int versionCode) {
        preferences().edit().putInt(KEY_LAST_APP_VERSION_RUN, versionCode).apply();
    }

    public static String getAppVersionCheckerNoticeResponseJson() {
        return preferences().getString(KEY_VERSION_CHECKER_NOTICE, null);
    }

    /**
     * The getter returns null until a JSON string is stored; passing null here removes the key, so
     * the getter returns null again.
     */
    public static void setAppVersionCheckerNoticeResponseJson(String json) {
        preferences().edit().putString(KEY_VERSION_CHECKER_NOTICE, json).apply();
    }

    public static String getAppVersionCheckerUnsupportedResponseJson() {
        return preferences().getString(KEY_VERSION_CHECKER_UNSUPPORTED, null);
    }

    public static void setAppVersionCheckerUnsupportedResponseJson(String json) {
        preferences().edit().putString(KEY_VERSION_CHECKER_UNSUPPORTED, json).apply();
    }
}
