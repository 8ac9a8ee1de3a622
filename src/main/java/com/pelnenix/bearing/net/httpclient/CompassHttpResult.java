/*
 * Wraps one HTTP exchange made with HttpURLConnection. execute opens a connection, writes an
 * optional UTF-8 JSON body through writeBody, reads the answer through readBytes, and returns the
 * status with the body text, or null on an I/O failure. getJSON adds a check for 200 and parses
 * the JSON. postInBackground runs execute on a new thread and only logs a failure. Every call
 * opens and disconnects its own connection.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The status code and body of one answer from the server, and the blocking request that
 * gets it.
 */
public class CompassHttpResult {
    private static final String TAG = CompassHttpResult.class.getSimpleName();

    /**
     * The limit applies to connecting and to each read on its own, so a slow server can keep
     * execute busy for longer than 15 seconds in total.
     */
    private static final int TIMEOUT_MS = 15000;

    private final int statusCode;
    private final String body;

    public CompassHttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return body;
    }

    /**
     * Blocking; do not call it on the main thread. The body of an error status is read too; null when
     * the connection fails.
     */
    public static CompassHttpResult execute(String method, String url, String jsonBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // GET and DELETE pass null and send no body. writeBody has to run before
            // getResponseCode, because that call sends the request.
            if (jsonBody != null) {
                writeBody(connection, "application/json; charset=utf-8", jsonBody.getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx codes, so those bodies come from the error
            // stream. That stream can be null, for example for a 404 with no body, and the body
            // then stays null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new CompassHttpResult(status, in == null ? null : new String(readBytes(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            CCLogger.warn(TAG, "execute", method, url, "failed:", String.valueOf(e));
            return null;
        } finally {
            // Runs on success and on failure, so the connection is released in both cases.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Blocking GET of a JSON object; null (logged) without a 200 answer holding valid JSON. */
    public static JSONObject getJSON(String url) {
        CompassHttpResult result = execute("GET", url, null);
        // Only exactly 200 is accepted, so a 201 or a 204 answer also returns null here.
        if (result == null || result.statusCode != HttpURLConnection.HTTP_OK || result.body == null) {
            CCLogger.warn(TAG, "getJSON", url, "answered", result == null ? "nothing" : String.valueOf(result.statusCode));
            return null;
        }
        try {
            return new JSONObject(result.body);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getJSON", "bad JSON from " + url, e);
            return null;
        }
    }

    /** POSTs the JSON object on a thread of its own; a failure is only logged. */
    public static void postInBackground(final String url, final JSONObject body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // body must be non-null: its toString runs on the worker thread, so a null body
                // throws there rather than in the caller.
                CompassHttpResult result = execute("POST", url, body.toString());
                // Any status of 300 or more counts as a failure, 3xx included.
                if (result == null || result.statusCode >= 300) {
                    CCLogger.warn(TAG, "postInBackground", url, "failed");
                }
            }
        }, TAG).start();
    }

    public static void writeBody(HttpURLConnection connection, String contentType, byte[] bytes) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // Sends Content-Length up front, so the connection streams the bytes without buffering the
        // whole body first.
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream. For example, a 20000-byte body takes at
            // least three reads (8192, 8192, 3616), because a read can return fewer bytes than the
            // buffer holds.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream even when a read throws.
            in.close();
        }
    }
}
