/*
 * Holds an oid and access token pair in memory. It reads, writes and wipes that pair in a private
 * shared-preferences file named "authentication". A loaded instance is a snapshot: later writes to
 * the file don't change it. Both writes and clears use commit, so they are finished on storage
 * before the call returns.
 */
package com.pelnenix.bearing.client.authentication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session: the user's oid and access token.
 */
public class AuthenticationPersistence {
    private static final String PREFERENCES_NAME = "authentication";
    private static final String KEY_OID = "oid";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final String oid;
    private final String accessToken;

    public AuthenticationPersistence(String oid, String accessToken) {
        this.oid = oid;
        this.accessToken = accessToken;
    }

    public static AuthenticationPersistence loadAuthenticationFromSharedPreferences(Context context) {
        // With no context yet, for example before the application is created, this reports no
        // session instead of failing.
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = getPreferences(context);
        String oid = preferences.getString(KEY_OID, null);
        String accessToken = preferences.getString(KEY_ACCESS_TOKEN, null);
        // No session is reported only when both keys are missing. If just one key is present, the
        // instance is still returned with the other field null.
        if (oid == null && accessToken == null) {
            return null;
        }
        return new AuthenticationPersistence(oid, accessToken);
    }

    public void saveToSharedPreferences(Context context) {
        // commit blocks the calling thread until both values are written to storage.
        getPreferences(context).edit()
                .putString(KEY_OID, oid)
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .commit();
    }

    public static void clear(Context context) {
        // Removes every key in this preferences file, not just the two written above.
        getPreferences(context).edit().clear().commit();
    }

    public String getOid() {
        return oid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
