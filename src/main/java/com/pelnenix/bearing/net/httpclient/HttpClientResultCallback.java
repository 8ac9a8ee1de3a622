package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Results of a request made through CompassHubHandler, delivered on the main thread:
 * didStartRequest first, then either didFinishRequest or didFinishWithError.
 */
public interface HttpClientResultCallback {

    void didStartRequest();

    /**
     * @param result the response body as a String
     */
    void didFinishRequest(int statusCode, HttpHeaders headers, Object result);

    void didFinishWithError(HubError hubError);
}
