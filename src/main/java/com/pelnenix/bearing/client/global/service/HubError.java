/*
 * Turns a numeric status into one of four error codes, so callers branch on the kind of failure
 * rather than on the number.
 */
package com.pelnenix.bearing.client.global.service;

public class HubError {
    public enum HubErrorCode {
        ITEM_NOT_FOUND,
        UNAUTHORIZED,
        SERVER_ERROR,
        NETWORK_ERROR
    }

    private final HubErrorCode code;

    public HubError(HubErrorCode code) {
        this.code = code;
    }

    public static HubError fromStatus(int status) {
        if (status == 404) {
            return new HubError(HubErrorCode.ITEM_NOT_FOUND);
        }
        if (status == 401 || status == 403) {
            return new HubError(HubErrorCode.UNAUTHORIZED);
        }
        // Statuses under 100 are not HTTP answers and count as network errors; for example 0 gives
        // NETWORK_ERROR, while 500 or 302 fall through to SERVER_ERROR.
        if (status < 100) {
            return new HubError(HubErrorCode.NETWORK_ERROR);
        }
        return new HubError(HubErrorCode.SERVER_ERROR);
    }

    public HubErrorCode getStatusCode() {
        return code;
    }

    @Override
    public String toString() {
        return "HubError " + code;
    }
}
