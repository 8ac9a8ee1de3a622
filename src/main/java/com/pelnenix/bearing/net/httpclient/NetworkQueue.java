/*
 * Holds a Volley RequestQueue behind a synchronized singleton. addToRequestQueue builds the queue
 * on its first call, while cancelAll does nothing until the queue exists. CCJsonObjectRequest is
 * the JSON request sent through it: a GET without a body or a POST with one. Each send carries the
 * caller's added headers plus the app's version code, which is looked up from the package manager
 * every time the headers are asked for.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one Volley request queue, made on first use from the application context.
 */
public class NetworkQueue {
    private static final String TAG = NetworkQueue.class.getSimpleName();

    /** Header telling the server which build of the app is asking (the version check reads it). */
    public static final String HEADER_APP_VERSION_CODE = "X-App-Version-Code";

    private static NetworkQueue instance;

    private RequestQueue requestQueue;

    private NetworkQueue() {
    }

    public static synchronized NetworkQueue getInstance() {
        if (instance == null) {
            instance = new NetworkQueue();
        }
        return instance;
    }

    /**
     * Synchronized so that two threads arriving first cannot each build a queue.
     * Volley.newRequestQueue also starts the queue's dispatcher threads.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ApplicationDelegate.getContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /** Nothing happens before the queue exists. */
    synchronized void cancelAll(Object tag) {
        if (requestQueue != null && tag != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * The versionCode field is deprecated on newer platforms but still readable.
     */
    @SuppressWarnings("deprecation")
    static int getAppVersionCode() {
        Context context = ApplicationDelegate.getContext();
        if (context == null) {
            // With no context, or when the package lookup fails, the result is 0, so the header
            // then carries "0".
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.warn(TAG, "getAppVersionCode: " + e.getMessage());
            return 0;
        }
    }

    /** Always sends the app's version code, plus the headers added with addHeader. */
    public static class CCJsonObjectRequest extends JsonObjectRequest {

        private final Map<String, String> headers = new HashMap<String, String>();
        private String contentType;

        public CCJsonObjectRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
            // A null body means GET and anything else means POST; for example, an empty JSONObject
            // {} still makes a POST.
            super(body == null ? Method.GET : Method.POST, url, body, listener, errorListener);
        }

        /**
         * @param contentType replaces the default "application/json; charset=utf-8" of the body
         */
        public void setContentType(String contentType) {
            // Only the declared Content-Type changes; the bytes sent are still the JSON text that
            // JsonObjectRequest encodes.
            this.contentType = contentType;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Builds a new map on every call, so the version header never lands in the field. The
            // version header is put after the caller's headers are copied, so a caller header with
            // the same name is overwritten.
            Map<String, String> all = new HashMap<String, String>(headers);
            all.put(HEADER_APP_VERSION_CODE, String.valueOf(getAppVersionCode()));
            return all;
        }

        @Override
        public String getBodyContentType() {
            return contentType != null ? contentType : super.getBodyContentType();
        }
    }
}
