package com.pelnenix.bearing.net;

import android.content.Context;

import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking calls to the server made on behalf of the signed-in user. Call them off the main thread.
 */
public class AuthenticationNetworkManager {
    private static final String TAG = AuthenticationNetworkManager.class.getSimpleName();

    /**
     * @param context the caller's context; the requests themselves need none
     */
    public AuthenticationNetworkManager(Context context) {
    }

    public ActivityFeedCommentsNetworkManager getActivityFeedCommentsNetworkManager() {
        return new ActivityFeedCommentsNetworkManager();
    }

    /**
     * Comments on activity feed items.
     */
    public class ActivityFeedCommentsNetworkManager {

        /**
         * POSTs the name/value pairs as one JSON object to the url (which carries the access token).
         *
         * @param url the comments url of the feed item
         * @param nameValuePairs names at even indexes, each followed by its value
         * @return the server's answer (201 with the new comment on success), or null when the url
         * is empty, the pairs cannot be written or the connection fails
         */
        public CompassHttpResult createComment(String url, String[] nameValuePairs) {
            if (url == null || url.isEmpty()) {
                CCLogger.warn(TAG, "createComment: no url");
                return null;
            }
            JSONObject body = new JSONObject();
            try {
                if (nameValuePairs != null) {
                    for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
                        body.put(nameValuePairs[i], nameValuePairs[i + 1]);
                    }
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "createComment", "Unable to build the body", e);
                return null;
            }
            return CompassHttpResult.execute("POST", url, body.toString());
        }
    }
}
