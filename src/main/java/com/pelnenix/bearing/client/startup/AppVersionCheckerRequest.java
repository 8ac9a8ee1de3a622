/*
 * Queues a request to the version-check URL held in the app's string resources on the shared
 * NetworkQueue. The call returns right away, and the outcome is delivered to the supplied response
 * or error listener. The JSON body can be parsed by AppVersionCheckerResponse.
 */
package com.pelnenix.bearing.client.startup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;

import org.json.JSONObject;

public class AppVersionCheckerRequest {
    private static final String TAG = AppVersionCheckerRequest.class.getSimpleName();

    public static void checkAppVersion(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        String url = ApplicationDelegate.getContext().getString(R.string.app_version_check_url);
        Request<JSONObject> request = new NetworkQueue.CCJsonObjectRequest(url, null, responseListener, errorListener);
        NetworkQueue.getInstance().addToRequestQueue(request);
    }
}
