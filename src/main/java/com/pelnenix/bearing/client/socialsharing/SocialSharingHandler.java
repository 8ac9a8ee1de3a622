package com.pelnenix.bearing.client.socialsharing;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.AppSetting;

/**
 * Social sharing switches and nx:// links to shared content.
 */
public class SocialSharingHandler {
    /**
     * Sharing is off when the app setting "social_sharing_disabled" is "true".
     */
    public static boolean isSharingDisabled() {
        return "true".equalsIgnoreCase(AppSetting.settingValueForName("social_sharing_disabled"));
    }

    /**
     * @return "nx://&lt;context&gt;/&lt;oid&gt;", or "" when the oid is empty
     */
    public static String getNxUrlForContext(String context, String oid) {
        if (TextUtils.isEmpty(oid)) {
            return "";
        }
        return "nx://" + context + "/" + oid;
    }
}
