/*
 * Gson TypeAdapter for comment_value_element that bridges Gson's stream and org.json objects by
 * passing JSON text between them.
 */
package com.pelnenix.bearing.client.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Gson adapter for a created comment: the answer {"data":{"type","id","attributes":{...}}} becomes
 * a comment_value_element holding Comment(JSONObject) of that text, and back.
 */
public class CommentAdapter extends TypeAdapter<comment_value_element> {
    @Override
    public void write(JsonWriter out, comment_value_element value) throws IOException {
        // A null element, comment or data writes JSON null, so write never emits an empty object.
        JSONObject data = value == null || value.getComment() == null ? null : value.getComment().getData();
        if (data == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // jsonValue inserts the already-serialized data text as is, giving {"data":{...}}.
        out.name("data").jsonValue(data.toString());
        out.endObject();
    }

    @Override
    public comment_value_element read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // The whole value is parsed into a Gson tree and re-serialized so org.json can parse it; a
        // JSONException here becomes the JsonParseException that Gson callers expect.
        JsonElement element = JsonParser.parseReader(in);
        try {
            return new comment_value_element(new Comment(new JSONObject(element.toString())));
        } catch (JSONException e) {
            throw new JsonParseException("Not a comment: " + element, e);
        }
    }
}
