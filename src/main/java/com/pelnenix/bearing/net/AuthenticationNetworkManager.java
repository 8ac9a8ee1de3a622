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

    /** The requests need no context. */
    public AuthenticationNetworkManager(Context context) {
    }

    public ActivityFeedCommentsNetworkManager getActivityFeedCommentsNetworkManager() {
        return new ActivityFeedCommentsNetworkManager();
    }

    public class ActivityFeedCommentsNetworkManager {

        /**
         * POSTs the name/value pairs (names at even indexes) as one JSON object to the url, which carries
         * the access token; null when the url is empty or the request fails.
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
