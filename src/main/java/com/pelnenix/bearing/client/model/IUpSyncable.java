package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/** A model whose changes are sent to the server. */
public interface IUpSyncable {

    JSONObject getSyncable();

    void onSyncSuccess(Object result);
}
