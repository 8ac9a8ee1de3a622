package com.pelnenix.bearing.client.socialsharing;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.AppSetting;

public class SocialSharingHandler {
    public static boolean isSharingDisabled() {
        // The comparison ignores case, and any value other than "true", including a missing
        // setting, leaves sharing on.
        return "true".equalsIgnoreCase(AppSetting.settingValueForName("social_sharing_disabled"));
    }

    public static String getNxUrlForContext(String context, String oid) {
        // A null or empty oid yields an empty string instead of a link.
        if (TextUtils.isEmpty(oid)) {
            return "";
        }
        return "nx://" + context + "/" + oid;
    }
}
