package com.pelnenix.bearing.client.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

public class DrawerNavigationHelper {

    private static final String TAG = DrawerNavigationHelper.class.getSimpleName();

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
    }

    /**
     * nx urls open the app's own screen, web and email urls their app; anything else shows the
     * invalid-url dialog. The bundle, when given, is added to the intent's extras.
     */
    public static void open(String url, Activity activity, Bundle bundle) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }

        IntentBuilder intentBuilder = new IntentBuilder();
        Intent intent;
        switch (NavigationType.typeForUrl(url)) {
            case NX:
                intent = intentBuilder.buildBaseActivityIntentFromNxUrl(activity, url);
                break;
            case WEB:
            case EMAIL:
                intent = intentBuilder.buildIntentFromUrl(activity, url);
                break;
            default:
                SimpleAlertDialogBuilder.showInvalidURLDialog(activity);
                return;
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "open", "No activity for url = " + url);
        }
    }
}
