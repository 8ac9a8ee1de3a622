/*
 * Hosts the event list screen and holds back its initialization until an optional server version
 * check allows it. onCreate does one of four things: it finishes a duplicate launcher instance,
 * shows a stored unsupported-version verdict, sends the version request, or initializes at once.
 * The response listener, the dialog dismiss callback and onStart all lead into
 * initAfterAppVersionCheck, which waits until the activity is visible. It then runs
 * onCreateAfterAppVersionCheck and onStartAfterAppVersionCheck. These either start the startup
 * service and follow its local broadcasts in a progress dialog, or go straight to
 * onAppStartupTaskFinished, which shows the list, checks push and Play services, starts a
 * one-minute user refresh and opens an event named in the intent's data URI. The visibility flag,
 * the deferred-init flag, the download URL and the version JSON stored in preferences keep these
 * paths consistent across stops and recreation.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AppVersionCheckerDialog;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.AppVersionCheckerRequest;
import com.pelnenix.bearing.client.startup.AppVersionCheckerResponse;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import org.json.JSONObject;

/**
 * The controller for EventDirectoryFragment, used to show the event list.
 */
public class EventDirectoryController extends BaseDrawerActivity implements AppVersionCheckerDialog.AppVersionCheckerClickListener, ManagedPermissionActivity, Runnable {

    // constants
    private static final String TAG = EventDirectoryController.class.getSimpleName();
    /**
     * Gates the verbose logging calls below; error logging runs regardless of this flag.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;
    /**
     * Fragment tags for the two version dialogs; lookups by these tags stop a dialog restored
     * after recreation from being added a second time.
     */
    private static final String TAG_UNSUPPORTED_DIALOG = "tagAppVersionCheckerDialogUnsupported";
    private static final String TAG_NOTICE_DIALOG = "tagAppVersionCheckerDialogNotice";

    // instance variables
    // Push
    private PushCheckerDialog checker;
    /**
     * Stays null until onCreateAfterAppVersionCheck runs, so onStart treats a non-null value as
     * the sign that initialization has already happened.
     */
    private PermissionManager permissionManager;

    /**
     * Created on the thread that builds the activity, so this class's run executes on that
     * thread's looper; updateUserInfo keeps at most one run pending.
     */
    private Handler userUpdateHandler = new Handler();
    /**
     * True between onStart and onStop; version responses and initialization that arrive while it
     * is false are parked in preferences or deferred instead of shown.
     */
    private boolean isActivityVisible = false;
    /**
     * Set when initAfterAppVersionCheck is reached while the activity is stopped, so that the next
     * onStart completes the initialization.
     */
    private boolean needToInitAfterForeground = false;

    /**
     * Download link from the latest version response, kept in the instance state under
     * "download_url" so dialogs shown after recreation still point to it.
     */
    private String appVersionCheckerDownloadUrl;

    /**
     * Layout resource that the drawer base activity uses for this screen.
     */
    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_directory;
    }


    @Override
    protected void onDrawerOpen() {
    }

    @Override
    protected void onDrawerClose() {
        KeyboardHelper.dismissKeyboard(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring the link lets dialogs rebuilt from stored JSON after recreation keep the
        // target of their download button.
        if (savedInstanceState != null) {
            appVersionCheckerDownloadUrl = savedInstanceState.getString("download_url");
        }
        // The screenshot flag is read from every launch intent and stored globally;
        // onAppStartupTaskFinished uses it to turn push notifications off.
        PreferencesHelper.setIsScreenshotMode(getIntent().getBooleanExtra("screenshot_mode", false));

        // launched from the launcher while a task already exists: close this instance
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
                getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Returns before any initialization, so this duplicate instance starts no services or
            // requests and the task's existing activities stay in place.
            finish();
            return;
        } else if (ApplicationSettings.isFeatureEnabled("version_checker")) {
            // check if the app has been upgraded
            // If updated don't show previous unsupported version dialog
            checkAppUpdated();

            // Check for unsupported dialog response
            final String responseString = PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson();
            // A stored unsupported verdict blocks the app on a fresh launch without asking the
            // server again. After recreation, savedInstanceState is non-null: no second dialog is
            // added, and initialization runs again unless a version dialog still waits.
            if (savedInstanceState == null && !TextUtils.isEmpty(responseString)) {
                AppVersionCheckerResponse response = new AppVersionCheckerResponse(responseString);
                appVersionCheckerDownloadUrl = response.getDownloadUrl();
                showAppVersionCheckerUnsupportedDialog(response.getTitle(), response.getMessage(), appVersionCheckerDownloadUrl);
            } else if (savedInstanceState == null) {
                // No verdict is stored yet, so nothing is initialized here; the listeners from
                // getOnResponse and getOnError decide when initAfterAppVersionCheck runs.
                AppVersionCheckerRequest.checkAppVersion(getOnResponse(), getOnError());
            } else if (TextUtils.isEmpty(responseString) && TextUtils.isEmpty(PreferencesHelper.getAppVersionCheckerNoticeResponseJson())
                    && getSupportFragmentManager().findFragmentByTag(TAG_NOTICE_DIALOG) == null) {
                // The earlier check passed, so initialization repeats directly; onStart then finds
                // permissionManager set and runs the start half.
                onCreateAfterAppVersionCheck();
            }
        }else{
            // Without the version checker feature both halves run unconditionally: this one here,
            // and onStartAfterAppVersionCheck from onStart.
            onCreateAfterAppVersionCheck();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty URL is saved; when the key is absent, the field restores as null on
        // recreation.
        if (!TextUtils.isEmpty(appVersionCheckerDownloadUrl)) {
            outState.putString("download_url", appVersionCheckerDownloadUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the manager created in onCreateAfterAppVersionCheck, which exists
        // only once initialization has run.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        return this.permissionManager;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clear current notification Count
        PendingNotificationsCount.getInstance().clear();
        // The flag is set before the dialog and initialization steps below, because both of them
        // check it.
        isActivityVisible = true;
        // Shows again any version dialog whose response arrived while the activity was stopped and
        // was parked in preferences.
        showAppVersionCheckerDialog();

        if (ApplicationSettings.isFeatureEnabled("version_checker")) {
            // Picks up an initialization that initAfterAppVersionCheck deferred because the
            // activity was not visible. Once initialized, each start registers the receiver and
            // the user refresh again, as onStop removed them.
            if (needToInitAfterForeground) {
                initAfterAppVersionCheck();
            } else if (permissionManager != null) {
                // A non-null permissionManager means initialization ran earlier, so only the start
                // half repeats. If neither condition holds, the version response is still pending
                // and its listener will initialize.
                onStartAfterAppVersionCheck();
            }
        } else {
            onStartAfterAppVersionCheck();
        }
    }

    /**
     * Shows version dialogs from JSON saved in preferences, but only when no dialog with the
     * matching tag exists. The notice JSON is cleared once shown, so a notice appears at most once
     * per response. The unsupported JSON stays stored, so that dialog returns on every start until
     * checkAppUpdated clears it for a new app version. Both dialogs take the download URL from the
     * field, not from the JSON.
     */
    private void showAppVersionCheckerDialog() {
        if (ApplicationSettings.isFeatureEnabled("version_checker")) {

            // Check for notice dialog response
            AppVersionCheckerDialog dialogNotice = (AppVersionCheckerDialog) getSupportFragmentManager().findFragmentByTag(TAG_NOTICE_DIALOG);
            final String noticeResponse = PreferencesHelper.getAppVersionCheckerNoticeResponseJson();
            if (dialogNotice == null && !TextUtils.isEmpty(noticeResponse)) {
                AppVersionCheckerResponse response = new AppVersionCheckerResponse(noticeResponse);
                showAppVersionCheckerNoticeDialog(response.getTitle(), response.getMessage(), appVersionCheckerDownloadUrl);
                PreferencesHelper.setAppVersionCheckerNoticeResponseJson("");
            }

            // Show unsupported dialog
            AppVersionCheckerDialog dialogUnsupported = (AppVersionCheckerDialog) getSupportFragmentManager().findFragmentByTag(TAG_UNSUPPORTED_DIALOG);
            final String unsupportedResponse = PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson();
            if (dialogUnsupported == null && !TextUtils.isEmpty(unsupportedResponse)) {
                AppVersionCheckerResponse response = new AppVersionCheckerResponse(unsupportedResponse);
                showAppVersionCheckerUnsupportedDialog(response.getTitle(), response.getMessage(), appVersionCheckerDownloadUrl);
            }
        }
    }

    /**
     * Example: the version response arrives while the user is in another app, so isActivityVisible
     * is false and only the flag is set. The next onStart sees the flag and calls back here with
     * the activity visible, which clears the flag and runs both halves.
     */
    private void initAfterAppVersionCheck() {
        if (isActivityVisible) {
            needToInitAfterForeground = false;
        } else {
            needToInitAfterForeground = true;
            return;
        }

        onCreateAfterAppVersionCheck();
        onStartAfterAppVersionCheck();
    }

    private void onCreateAfterAppVersionCheck() {

        Bundle bundle = getIntent().getExtras();
        if (DEBUG) CCLogger.log(TAG, "onCreateAfterAppVersionCheck", String.format("intent = %s, intent extras = %s", getIntent(),bundle!=null?bundle.keySet():"NULL"));

        if(bundle!=null) {
            //check for potential nxurl that we need to open
            final String nxurlToOpenNext = bundle.getString("nx_url_to_open_next");
            // The extras may carry a follow-up nx url. The intent built from it receives the
            // nested extras bundle, and any exception while building or starting it is only
            // logged, so initialization continues.
            if (!TextUtils.isEmpty(nxurlToOpenNext)) {
                final Bundle extrasAfter = bundle.getBundle("com.pelnenix.extraData");
                try {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent nxUrlIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(this, nxurlToOpenNext);
                    // When the builder returns null, nothing is opened.
                    if (nxUrlIntent != null) {
                        nxUrlIntent.putExtras(extrasAfter);
                        startActivity(nxUrlIntent);
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "onCreateAfterAppVersionCheck", String.format("Error opening nx url = %s. Error message = %s", nxurlToOpenNext, e.getLocalizedMessage()), e);
                }
            }
        }

        // Created here rather than in onCreate, so it stays null until the version check allows
        // initialization.
        permissionManager = new PermissionManager(this);

        // Add the download manager fragment if it isn't there yet
        if (getSupportFragmentManager().findFragmentByTag("download_manager") == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(new EventDownloadHelper(), "download_manager");
            ft.commit();
        }

        // These three services are started on every pass through this method; this code makes no
        // check for an instance that is already running.
        startService(new Intent(this, AnalyticsEngine.class));
        BeaconMonitoringService.startService(this, "event-directory-opened");
        ScansUploadingService.startService(this, "event-directory-opened");

        // the center content is loaded only once no startup task is pending
        if (!StartupService.startupTaskNeeded()) {
            Fragment frag = getSupportFragmentManager().findFragmentByTag(
                            "centerFragment");
            // An event list restored after recreation is kept, and any other fragment under the
            // tag is replaced. When a startup task is still pending, onAppStartupTaskFinished adds
            // the list later.
            if (frag == null || !(frag instanceof EventDirectoryFragment)) {
                exchangeFragmentByTag(new EventDirectoryFragment(), "centerFragment", R.id.container);
            }
        }
    }

    /**
     * Second half of initialization. Once initialized it repeats on every onStart, because onStop
     * unregisters the receiver and stops the refresh loop.
     */
    private void onStartAfterAppVersionCheck() {
        // this onStart call registers the Local Broadcast Listener
        // that will listen to the Splash Service messaging
        if (StartupService.startupTaskNeeded()) {
            // The dialog is shown and the receiver registered before the service starts, so its
            // STARTED, PROGRESS and FINISHED broadcasts find a listener; FINISHED leads to
            // onAppStartupTaskFinished.
            showProgressDialog();
            registerLocalBroadcastListener();
            startService(new Intent(this, StartupService.class));
        } else {
            onAppStartupTaskFinished();
        }
    }

    /**
     * Removing the pending run first leaves a single posted runnable, so repeated starts do not
     * create parallel refresh loops.
     */
    private void updateUserInfo() {
        userUpdateHandler.removeCallbacks(this);
        userUpdateHandler.post(this);
    }

    /**
     * Each run starts a background user update when a network is available, then reschedules
     * itself 60000 ms later, so the refresh repeats once a minute while the activity is started.
     * Without a network only the update is skipped and the next attempt is still scheduled. onStop
     * removes the pending run.
     */
    @Override
    public void run() {
        if (DEBUG)
            CCLogger.log(TAG, "updateUserInfo", "Runnable.run");

        userUpdateHandler.removeCallbacks(this);

        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            AsyncTask<Void, Void, Void> task = new NamedAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doNamedInBackground(Void... tParams) {
                    // update user info from the server
                    User.getInstance().updateSynchronously();
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    // Runs on the main thread after the synchronous update has finished, so
                    // handleUserUpdate reads the refreshed user data.
                    handleUserUpdate();
                }
            };
            task.execute();
        }

        // run again 1 min from now
        userUpdateHandler.postDelayed(this, 60000L);
    }

    /**
     * After each refresh, deletes the user's dissociated preview events, but only when signed in,
     * not an app-level admin, and holding at least one such event; admins keep theirs.
     */
    private void handleUserUpdate() {

        if (AuthenticationHelper.isAuthenticated()) {
            final boolean isAdmin = User.getInstance().isAdminAtAppLevel();
            if (DEBUG)
                CCLogger.log(TAG, "handleUserUpdateInEventDirectory",
                        String.format("isAdmin = %s", isAdmin));
            if (!isAdmin) {
                int count = User.getInstance().getDissociatedPreviewEventsCount();
                if (count > 0)
                    User.getInstance().deleteDissociatedPreviewEvents();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The global selected event is reset each time the directory comes to the front; the
        // deep-link task sets it again just before it opens the splash screen.
        Event.setSelectedEvent((JSONObject) null);
    }

    @Override
    protected void onPause() {
        if (DEBUG)
            CCLogger.log(TAG, "onPause called");

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (DEBUG)
            CCLogger.log(TAG, "onStop called");

        super.onStop();

        // Cleared first, so responses and initialization arriving after this point are parked or
        // deferred. The receiver and the refresh loop are removed here and rebuilt by
        // onStartAfterAppVersionCheck on the next start.
        isActivityVisible = false;
        // this unregisters the Local Broadcast Listener
        unregisterLocalBroadcastListener();
        userUpdateHandler.removeCallbacks(this);
        CompassHttpClient.cancelAllRequestsInContext(this);
    }

    // -------------------------------------------
    // Application Version
    // -------------------------------------------

    private void checkAppUpdated() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The versionCode is compared with the one stored at the last run. Example: stored 41
            // and current 42, so the stored unsupported verdict is erased and the server is asked
            // again. With both at 42 the verdict stays and blocks the launch.
            final int currentAppVersion = pInfo.versionCode;

            // start checking unsupported dialog for each new version
            if (PreferencesHelper.getLastAppVersionRun() != currentAppVersion) {
                PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson("");
            }
            // The version is stored on every run, changed or not, so the comparison always refers
            // to the previous launch.
            PreferencesHelper.setLastAppVersionRun(currentAppVersion);

        } catch (PackageManager.NameNotFoundException e) {
            // On failure, the stored verdict and the last run version are left unchanged.
            CCLogger.error(TAG, "checkAppUpdated", "package name not found", e);
        }
    }

    // -------------------------------------------
    // Broadcast Listener
    // -------------------------------------------

    BroadcastReceiver receiver;

    /**
     * Each call assigns a new receiver to the field; onStop unregisters whichever one the field
     * holds at that time.
     */
    private void registerLocalBroadcastListener() {
        // this registers the Local Broadcast Listener
        // that will listen to the Splash Service messaging
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getAction();
                if ("com.pelnenix.SPLASH_TASK_STARTED".equals(broadcastAction)) {
                    showProgressDialog();
                    if (DEBUG)
                        CCLogger.verbose(TAG, "onReceive: ", "startup task has started");
                } else if ("com.pelnenix.SPLASH_TASK_PROGRESS".equals(broadcastAction)) {
                    String message = intent.getStringExtra("message");
                    if (message != null) {
                        setDialogMessage(message);
                        if (DEBUG)
                            CCLogger.verbose(TAG, "onReceive: ", "startup task in progress: " + message);
                    } else {
                        // A message takes precedence, so a progress broadcast that carries text
                        // only updates the text. Without text an int extra is read, and -1 marks
                        // it absent so the bar stays unchanged.
                        int progress = intent.getIntExtra("progress", -1);
                        if (progress != -1) {
                            setBarProgress(progress);
                            if (DEBUG)
                                CCLogger.verbose(TAG, "onReceive: ", "startup task in progress: " + progress);
                        }
                    }
                } else if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(broadcastAction)) {
                    // Does the same work as the direct path used when no startup task is needed:
                    // it dismisses the progress dialog and loads the event list.
                    onAppStartupTaskFinished();
                    if (DEBUG)
                        CCLogger.verbose(TAG, "onReceive: ", "startup task has finished");
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");

        LocalBroadcastManager lbroadcastManager = LocalBroadcastManager
                .getInstance(ApplicationDelegate.getContext());
        if (lbroadcastManager != null) {
            lbroadcastManager.registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing until a receiver has been registered; in the version-checker path that happens
     * only after initialization.
     */
    private void unregisterLocalBroadcastListener() {
        if (receiver != null) {
            LocalBroadcastManager lbroadcastManager = LocalBroadcastManager
                    .getInstance(ApplicationDelegate.getContext());
            lbroadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Final step on both startup paths, and it runs again on each start once initialized. Tag
     * lookups, a push checker created once and then reused, and updateUserInfo's single pending
     * run keep these repeats from piling up.
     */
    private void onAppStartupTaskFinished() {
        // set the theme to the main Application Theme now that the side menu
        // is finished loading
        updateTheme();

        dismissProgressDialog();
        // always load the event list in the center content area.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (frag == null || !(frag instanceof EventDirectoryFragment)) {
            exchangeFragmentByTag(new EventDirectoryFragment(), "centerFragment", R.id.container);
        }


        // PUSH CHECK
        if (checker == null)
            checker = new PushCheckerDialog(this);

        // push notifications are disabled in screenshot mode
        if (PreferencesHelper.getIsScreenshotMode()) {
            // Screenshot mode switches push off first, but the Play services check below still
            // runs and can still call checkForPush.
            NotificationSyncHelper.enablePushNotifications(false);
        }
        // don't check push notifications unless the device has
        // GooglePlayServices available.  They are used to register
        // for push notifications.
        if (checkPlayServices()) {
            checker.checkForPush();
        } else {
            NotificationSyncHelper.enablePushNotifications(false);
        }
        // END PUSH CHECK

        // Set Custom Header if needed.
        String customHeader = AppSetting.settingValueForName("appDisplayName");
        if (customHeader != null)
            setTitle(customHeader);
        else
            setTitle(getString(com.pelnenix.bearing.R.string.cc_event_directory));

        // periodically refresh the user info from the server
        updateUserInfo();


        // Opens an event named in the data URI once startup is done. Example: a URI ending in
        // ?event_oid=abc loads the stored Event with oid abc off the main thread, marks it
        // selected, starts the splash screen with it and finishes this activity.
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                Uri openUri = Uri.parse(data.toString());
                String eventOidToOpen = openUri.getQueryParameter("event_oid");
                if (!TextUtils.isEmpty(eventOidToOpen)) {
                    CustomAsyncTask<String, Void, Event> getEventFromOidTask = new CustomAsyncTask<String, Void, Event>(this) {
                        @Override
                        protected Event doInBackground(final String... eventOid) {
                            // Returns null when no local event has that oid; that value is passed
                            // on to onPostExecute as it is.
                            return (Event) SyncObject.findFirstByOid(Event.class, eventOid[0]);
                        }

                        @Override
                        protected void onActivityDetached() {
                            super.onActivityDetached();
                            // Cancelling when the activity detaches, together with the isCancelled
                            // check below, stops a late result from starting the splash screen.
                            this.cancel(true);
                        }

                        @Override
                        protected void onPostExecute(final Event openEvent) {
                            super.onPostExecute(openEvent);
                            if (!isCancelled()) {
                                Event.setSelectedEvent(openEvent);
                                Intent intent = new Intent(EventDirectoryController.this, SplashController.class);
                                intent.putExtra("com.pelnenix.activeEvent", openEvent);
                                startActivity(intent);
                                finish();
                            }
                        }
                    };
                    getEventFromOidTask.execute(eventOidToOpen);
                }

            }

        }
    }

    // ---- Setting Initialization Progress Dialog ----

    public void setBarProgress(int progress) {
        // quick bounds check
        if (progress > 100)
            progress = 100;
        // Example of the clamp: 130 becomes 100 and -4 becomes 0.
        if (progress < 0)
            progress = 0;

        // update progress dialog
        Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        // A progress value that arrives while no dialog is shown is dropped.
        if (prev != null) {
            ProgressDialogFragment dialog = (ProgressDialogFragment) prev;
            dialog.setProgress(progress);
        }
    }

    /**
     * Called both from onStartAfterAppVersionCheck and on the STARTED broadcast; the tag check
     * turns the second call into a no-op.
     */
    private void showProgressDialog() {
        // do nothing if already visible
        ProgressDialogFragment progrDialog = new ProgressDialogFragment();

        // make sure the fragment manager is running,
        // this is to make sure the app is in the foreground
        // or still running and not being torn down.
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null && !manager.isDestroyed()) {
            // add ensure the progress dialog is not already visible
            Fragment progress = manager
                    .findFragmentByTag("progressDialogTag");
            if (progress == null) {
                progrDialog.show(manager,
                        "progressDialogTag");
            }
        }
    }

    private void dismissProgressDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");
        if (prev != null) {
            DialogFragment dialog = (DialogFragment) prev;
            // dismissAllowingStateLoss does not throw when the activity's state has already been
            // saved.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Moves the update onto the UI thread; when the caller is already on it, runOnUiThread runs
     * the block immediately.
     */
    public void setDialogMessage(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment prev = getSupportFragmentManager().findFragmentByTag(
                        "progressDialogTag");
                if (prev != null) {
                    ProgressDialogFragment dialog = (ProgressDialogFragment) prev;
                    dialog.setMessage(message);
                }
            }
        });

    }

    // -------------------- Google Play Services Checker -------------------- //

    private boolean checkPlayServices() {
        // Returns false for any result other than SUCCESS. A user-resolvable error also shows the
        // library's error dialog with request code 9000, and the method returns without waiting
        // for the user's choice.
        boolean result = true;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(resultCode)) {
                Dialog dialog = api.getErrorDialog(this, resultCode, 9000);
                dialog.show();
                CCLogger.log(TAG, "Google API is not available. Result code: " + resultCode);
            } else {
                CCLogger.log(TAG, "This device is not supported.");
            }
            result = false;
        }
        return result;
    }

    // -- UI
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Later getIntent calls read the new intent instead of the launch one, including the
        // event_oid lookup that the next onStart reaches through onAppStartupTaskFinished.
        setIntent(newIntent);
    }

    // -------------------------------------------
    // App Version Checker
    // -------------------------------------------

    private Response.Listener<JSONObject> getOnResponse() {
        // SUPPORTED initializes at once. NOTICE and UNSUPPORTED show a dialog while the activity
        // is visible, or otherwise park the JSON in preferences for onStart. NOTICE does not
        // initialize here; doDialogDismiss does that. The UNSUPPORTED JSON is stored even while
        // visible, so later fresh launches show the verdict without a request.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                AppVersionCheckerResponse appVersionCheckerResponse = new AppVersionCheckerResponse(response);

                // The app version checker response is very dependent on string value.
                // Proceed only if the status of the response matches the following:
                // - supported
                // - notice
                // - unsupported
                switch (appVersionCheckerResponse.getStatus()) {
                    case SUPPORTED:
                        initAfterAppVersionCheck();
                        break;
                    case NOTICE:
                        appVersionCheckerDownloadUrl = appVersionCheckerResponse.getDownloadUrl();
                        if (isActivityVisible) {
                            showAppVersionCheckerNoticeDialog(appVersionCheckerResponse.getTitle(), appVersionCheckerResponse.getMessage(), appVersionCheckerDownloadUrl);
                        } else {
                            PreferencesHelper.setAppVersionCheckerNoticeResponseJson(response.toString());
                        }
                        break;
                    case UNSUPPORTED:
                        PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson(response.toString());
                        appVersionCheckerDownloadUrl = appVersionCheckerResponse.getDownloadUrl();
                        if (isActivityVisible) {
                            showAppVersionCheckerUnsupportedDialog(appVersionCheckerResponse.getTitle(), appVersionCheckerResponse.getMessage(), appVersionCheckerDownloadUrl);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Any failure of the version request is treated as supported, and initialization goes ahead.
     */
    private Response.ErrorListener getOnError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Can't do anything about it so it's supported
                CCLogger.error(TAG, "onErrorResponse", "Volley error", error);
                initAfterAppVersionCheck();
            }
        };
    }

    /**
     * The notice dialog stays cancelable; its tag is what the lookups in onCreate and
     * showAppVersionCheckerDialog use to find it.
     */
    private void showAppVersionCheckerNoticeDialog(String title, String message, String downloadUrl) {
        DialogFragment dialog = AppVersionCheckerDialog.newInstance(title, message, downloadUrl, AppVersionCheckerResponse.AppVersionCheckStatus.NOTICE.toString());
        dialog.show(getSupportFragmentManager(), TAG_NOTICE_DIALOG);

    }

    /**
     * Not cancelable, so back or an outside tap cannot dismiss the unsupported verdict.
     */
    private void showAppVersionCheckerUnsupportedDialog(String title, String message, String downloadUrl) {
        DialogFragment dialog = AppVersionCheckerDialog.newInstance(title, message, downloadUrl, AppVersionCheckerResponse.AppVersionCheckStatus.UNSUPPORTED.toString());
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), TAG_UNSUPPORTED_DIALOG);
    }

    /**
     * With an empty URL nothing happens. Otherwise the URL opens through IntentBuilder, and when
     * killApp is set, finishAffinity also finishes this activity and the activities below it in
     * the task that share its affinity.
     */
    @Override
    public void doPositiveClick(String downloadUrl, boolean killApp) {
        if (!TextUtils.isEmpty(downloadUrl)) {
            IntentBuilder builder = new IntentBuilder();
            startActivity(builder.buildIntentFromUrl(this, downloadUrl));
            if (killApp) this.finishAffinity();
        }
    }

    /**
     * Dismissing a version dialog continues into initialization, which is deferred if the activity
     * is no longer visible.
     */
    @Override
    public void doDialogDismiss() {
        initAfterAppVersionCheck();
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    @Override
    protected boolean isBadgeable() {
        return false;
    }

    /**
     * Progress dialog shown while the startup task runs.
     */
    @Instrumented
    public static class ProgressDialogFragment extends DialogFragment implements TraceFieldInterface {
        // INSTANCE MEMBERS used by this class and the fragment
        private ProgressDialog dialog;
        /**
         * The message and percentage are kept in fields, so values set before onCreateDialog
         * builds the ProgressDialog are applied when it is created.
         */
        private String message;
        private int percentage;
        /**
         * Set through _nr_setTrace to satisfy the tracing interface this class implements.
         */
        private Trace _nr_trace;

        /**
         * Starts at 0 percent with the initializing text from resources, taken from the
         * application context because no activity is attached yet.
         */
        public ProgressDialogFragment() {
            percentage = 0;
            message = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_dialog_initializing);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // set the message and progress level on the fields that were initialized
            dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(message);
            dialog.setProgress(percentage);
            // Not cancelable, so back cannot close it while startup runs; it closes through
            // dismissProgressDialog.
            dialog.setCancelable(false);

            return dialog;
        }

        @Override
        public void _nr_setTrace(Trace trace) {
            this._nr_trace = trace;
        }

        public void setMessage(String message) {
            this.message = message;
            if (dialog != null)
                dialog.setMessage(this.message);
        }

        /**
         * Receives values that setBarProgress has already clamped to the range 0 to 100.
         */
        public void setProgress(int percentage) {
            this.percentage = percentage;
            if (dialog != null)
                dialog.setProgress(this.percentage);
        }

        /**
         * Reports this fragment's start and stop to the application state monitor.
         */
        @Override
        public void onStart() {
            super.onStart();
            ApplicationStateMonitor.getInstance().activityStarted();
        }

        @Override
        public void onStop() {
            super.onStop();
            ApplicationStateMonitor.getInstance().activityStopped();
        }
    }
}
