/*
 * Parses the version-check JSON into a status and, for any status other than SUPPORTED, a title,
 * message and download_url. The two constructors run the same logic; the String one parses the
 * text first. A JSONException is logged and not rethrown, so the fields read up to that point keep
 * their values and the rest stay null.
 */
package com.pelnenix.bearing.client.startup;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class AppVersionCheckerResponse {
    private static final String TAG = AppVersionCheckerResponse.class.getSimpleName();

    public enum AppVersionCheckStatus {
        SUPPORTED,
        NOTICE,
        UNSUPPORTED;
    }

    private String status;
    private String title;
    private String message;
    private String downloadUrl;

    public AppVersionCheckerResponse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            status = json.getString("status");
            // For example, a status of "supported" maps to SUPPORTED and skips the other three
            // keys. A status that matches no enum name makes valueOf throw
            // IllegalArgumentException, which the JSONException handler does not catch.
            if (getStatus() != AppVersionCheckStatus.SUPPORTED) {
                title = json.getString("title");
                message = json.getString("message");
                downloadUrl = json.getString("download_url");
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "AppVersionCheckerResponse" , "Error parsing Json", e);
        }
    }

    public AppVersionCheckerResponse(JSONObject json) {
        try {
            status = json.getString("status");
            if (getStatus() != AppVersionCheckStatus.SUPPORTED) {
                title = json.getString("title");
                message = json.getString("message");
                downloadUrl = json.getString("download_url");
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "AppVersionCheckerResponse" , "Error parsing Json", e);
        }
    }

    public AppVersionCheckStatus getStatus() {
        // Locale.US keeps uppercasing independent of the device locale; for example, "notice"
        // becomes "NOTICE" even in a Turkish locale.
        return AppVersionCheckStatus.valueOf(status.toUpperCase(Locale.US));
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
