package com.pelnenix.bearing.net.httpclient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The response headers of one request. Names are matched without regard to case.
 */
public class HttpHeaders {
    private static final String TAG = HttpHeaders.class.getSimpleName();

    private final Map<String, String> headers = new HashMap<String, String>();

    public HttpHeaders(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null) {
                    this.headers.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
                }
            }
        }
    }

    /**
     * @return the value of the named header, or null
     */
    public String get(String name) {
        return name == null ? null : headers.get(name.toLowerCase(Locale.US));
    }

    /**
     * @return all headers, names in lower case
     */
    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(headers);
    }
}
