package com.pelnenix.bearing.net.httpclient;

/**
 * The response headers of one request, handed to HttpClientResultCallback; no caller reads them.
 */
public class HttpHeaders {
}
