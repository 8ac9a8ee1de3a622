/*
 * Turns urls and fixed app screens into intents and starts some of them. Web and mail urls become
 * view or send-to intents. nx urls become view intents limited to this app's package. The settings
 * helpers start those nx intents through start, which catches a missing activity.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.util.CCLogger;

import java.util.Locale;

/**
 * Builds the intents for urls and for the app's fixed screens. nx:// urls resolve to the app's
 * own activities through the intent filters in the manifest.
 */
public class IntentBuilder {

    private static final String TAG = IntentBuilder.class.getSimpleName();

    /**
     * Extra with the url to open once the started screen (sign-in, settings) is done.
     */
    public static final String EXTRA_DESTINATION_URL = "destination_url";

    public static boolean isSupportedURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The url is trimmed and parsed for its scheme; a bare host name with no scheme is
        // rejected.
        String scheme = Uri.parse(url.trim()).getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.US);
        // The check is made on the lowercased parsed scheme, so "MAILTO:" passes, while an nx url
        // is not supported here.
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto");
    }

    public Intent buildIntentFromUrl(Context context, String url) {
        Uri uri = Uri.parse(url.trim());
        // mailto urls use ACTION_SENDTO so that only mail apps answer. Every other url, including
        // unknown schemes, becomes ACTION_VIEW.
        if (NavigationType.typeForUrl(url) == NavigationType.EMAIL) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public Intent buildBaseActivityIntentFromNxUrl(Context context, String nxUrl) {
        // setPackage limits resolution to this app, so an nx url never opens another app; the
        // context supplies only the package name.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(nxUrl)).setPackage(context.getPackageName());
    }

    public Intent buildEventDirectoryIntent(Context context) {
        Intent intent = new Intent(context, EventDirectoryController.class);
        // CLEAR_TOP returns to an existing directory screen in the task and closes the screens
        // above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public Intent buildEventGuideReturnIntent(Context context) {
        Intent intent = new Intent(context, EventGuideController.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /** A destination url, when given, travels as EXTRA_DESTINATION_URL. */
    public void showProfileSettings(String destinationUrl, Bundle bundle, Activity activity) {
        Intent intent = buildBaseActivityIntentFromNxUrl(activity, "nx://profileSettings");
        if (!TextUtils.isEmpty(destinationUrl)) {
            intent.putExtra(EXTRA_DESTINATION_URL, destinationUrl);
        }
        if (bundle != null) {
            // The bundle's extras are added after the destination url, so a destination_url key in
            // the bundle overrides it.
            intent.putExtras(bundle);
        }
        start(activity, intent);
    }

    public void showAccountSettings(Activity activity) {
        start(activity, buildBaseActivityIntentFromNxUrl(activity, "nx://accountSettings"));
    }

    /**
     * A missing activity is logged and ignored instead of throwing to the caller.
     */
    private void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "start", "No activity for " + intent.getData());
        }
    }
}
