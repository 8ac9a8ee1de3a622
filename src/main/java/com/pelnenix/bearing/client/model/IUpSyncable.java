package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A model whose changes are sent to the server.
 */
public interface IUpSyncable {

    /**
     * @return the JSON to send, or null when there is nothing to send
     */
    JSONObject getSyncable();

    void onSyncSuccess(Object result);
}
