/*
 * Models one comment parsed from a nested JSON payload whose "data" object carries type, id,
 * attributes and relationships, with "included" at the top level. Every field lives as a string in
 * a single ContentValues, the only state the class holds, and parceling writes and reads that one
 * object. initFromJSON stores the raw "data" text first and then reads it back through getData,
 * and does the same with the attributes text through getAttributes. Nested objects are kept as
 * JSON text, so getData and getAttributes build a new JSONObject on each call.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment
    implements
        Parcelable {
    public static final String TAG = Comment.class.getSimpleName();

    /**
     * Rebuilds a comment through the Parcel constructor, which reads back the single ContentValues
     * that writeToParcel writes.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Holds every field under its JSON key name, including nested objects stored as their JSON
     * text.
     */
    private ContentValues contentValues;


    public Comment () {
        this.contentValues = new ContentValues();
    }

    public Comment (JSONObject jsonObject) {
        this();
        initFromJSON(jsonObject);
    }

    /**
     * Order matters: "data" must be stored before getData can return it, and "attributes" before
     * getAttributes can. A JSONException, for example when "data" is present but is not an object,
     * stops the remaining steps; fields set before it stay set. A null payload leaves the comment
     * empty.
     */
    private void initFromJSON(JSONObject payload) {
        if(payload != null) {
            try {
                if (payload.has("data")) {
                    setData(payload.getJSONObject("data"));
                }

                if(getData() != null) {
                    JSONObject data = getData();

                    if(data.has("type")) {
                        setType(data.getString("type"));
                    }

                    if(data.has("id")) {
                        setId(data.getString("id"));
                    }

                    if(data.has("attributes")) {
                        setAttributes(data.getJSONObject("attributes"));
                    }

                    if(data.has("relationships")) {
                        setRelationships(data.getJSONObject("relationships"));
                    }
                }

                if(getAttributes() != null) {
                    JSONObject attributes = getAttributes();

                    if(attributes.has("oid")) {
                        setOid(attributes.getString("oid"));
                    }

                    if(attributes.has("body")) {
                        setBody(attributes.getString("body"));
                    }

                    if(attributes.has("created_at")) {
                        setCreatedAt(attributes.getString("created_at"));
                    }

                    if(attributes.has("profile_name")) {
                        setProfileName(attributes.getString("profile_name"));
                    }

                    if(attributes.has("profile_avatar")) {
                        setProfileAvatarUrl(attributes.getString("profile_avatar"));
                    }
                }

                // "included" is read from the payload's top level, not from inside "data".
                if(payload.has("included")) {
                    setIncluded(payload.getJSONArray("included"));
                }

            } catch (JSONException e) {
                CCLogger.warn(TAG, "initFromJSON", "Unable to parse item " + payload);
            }
        }
    }

    /**
     * Reads exactly one parcelable, matching the single writeParcelable call in writeToParcel.
     */
    public Comment(Parcel in) {
        this.contentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(contentValues, 0);
    }

    /**
     * Parses the stored text again on every call, so each call returns a new object and editing it
     * does not change this comment. Returns null when there is no text or it fails to parse.
     */
    public JSONObject getData() {
        JSONObject jsonObject = null;

        try {
            String body = contentValues.getAsString("data");
            jsonObject = (body == null) ? null : new JSONObject(body);
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * The argument must be non-null because its toString() is stored. Storing text is what lets
     * getData hand out independent copies.
     */
    public void setData(JSONObject data) {
        contentValues.put("data", data.toString());
    }

    /**
     * Works like getData: it parses again on each call and returns null when the key is missing or
     * the text does not parse.
     */
    public JSONObject getAttributes() {
        JSONObject jsonObject = null;

        try {
            String body = contentValues.getAsString("attributes");
            jsonObject = (body == null) ? null : new JSONObject(body);
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    public void setAttributes(JSONObject attributes) {
        contentValues.put("attributes", attributes.toString());
    }

    public String getBody() {
        return contentValues.getAsString("body");
    }

    public void setBody(String body) {
        contentValues.put("body", body);
    }

    public String getCreatedAt() {
        return this.contentValues.getAsString("created_at");
    }

    /**
     * A null argument stores the key with an explicit null value; getCreatedAt returns null both
     * in that case and when the key was never set.
     */
    public void setCreatedAt(String created_at) {
        if(created_at != null)
            this.contentValues.put("created_at",created_at);
        else
            this.contentValues.putNull("created_at");
    }


    public String getId() {
        return this.contentValues.getAsString("id");
    }

    public void setId(String id) {
        this.contentValues.put("id", id);
    }

    /**
     * The array is stored as its JSON text under "included".
     */
    public void setIncluded(JSONArray included) {
        this.contentValues.put("included", included.toString());
    }

    public String getOid() {
        return this.contentValues.getAsString("oid");
    }

    public void setOid(String oid) {
        this.contentValues.put("oid", oid);
    }

    public String getProfileName() {
        return this.contentValues.getAsString("profile_name");
    }

    public void setProfileName(String profile_name) {
        this.contentValues.put("profile_name", profile_name);
    }

    public String getProfileAvatarUrl() {
        return this.contentValues.getAsString("profile_avatar");
    }

    public void setProfileAvatarUrl(String profile_avatar_url) {
        this.contentValues.put("profile_avatar", profile_avatar_url);
    }

    public void setRelationships(JSONObject relationships) {
        this.contentValues.put("relationships", relationships.toString());
    }

    public void setType(String type) {
        this.contentValues.put("type", type);
    }

}
