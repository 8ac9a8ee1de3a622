/*
 * Base behaviour shared by event guide activities: it keeps the active event, wires the drawer and
 * menu actions to navigation, login and profile screens, and awards game achievements. onCreate
 * runs in a fixed order: tablet banner, active event restore, photo uploader, a headless
 * AccessHandler fragment, then a background record of the event access. onStart and onStop form a
 * pair that registers and unregisters a local broadcast receiver and the photo uploader. The event
 * field is read and written through the IActiveEventContext methods, and ActiveEventHelper reaches
 * it that way on create and save. Game play flows from registerPlayerAction, which saves a
 * PlayerAction off the main thread, to processGameAction, which turns the head of the player's
 * unprocessed queue into an achievement snackbar.
 */
package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasExpandableFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventAction;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.widget.AchievementSnackbarBuilder;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.io.Closeable;
import java.io.IOException;
import java.util.Queue;

/**
 * This is abstract class that is used to group common functionality between tablet and phone event guide
 * activities.
 */
public abstract class GuideActivity extends BaseDrawerActivity implements
        ActiveEventHelper.IActiveEventContext, DrawerNavigationHelper.NavigationDrawerCallbacks,
        ManagedPermissionActivity, MenuItemSelectionHandler.MenuItemSelectionActions {

    /**
     * Log tag shared by every CCLogger call in this class, including those made from its inner
     * tasks and receiver.
     */
    static final String TAG = GuideActivity.class.getSimpleName();
    /**
     * Gates the lifecycle, navigation and broadcast log lines; it is fixed from DebugConstants
     * when the activity is built.
     */
    private final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    /**
     * Assigned only on tablets by initBannerFragment, so it stays null on phones; onDestroy clears
     * it.
     */
    protected BannerFragment bannerFragment;

    //So we can have a single instance
    BitmapHandlerFactory bitmapHandlerFactory;

    //Used to update account UI - listens for account and database broadcasts
    BroadcastReceiver receiver;

    /**
     * Active event for this screen, read and written through getActiveEvent and setActiveEvent;
     * the background tasks read its oid, so it must be set before they run.
     */
    protected Event event;

    /**
     * Created lazily by getPermissionManager; use that getter rather than the field.
     */
    private PermissionManager permissionManager;

    /**
     * We delegate calls to handle photo uploads when it's applicable.
     */
    private ProfilePhotoUploader profilePhotoUploader;

    @SuppressWarnings("unused")  //It doesn't seem like it until you need it
    public BitmapHandler getBitmapHandler() {
        // Creates the factory on first use and then reuses it, so every caller, including the user
        // icon in displayUserInfo, shares one handler that onDestroy closes.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(this);
        }

        return bitmapHandlerFactory.getBitmapHandler();
    }

    /**
     * Manages all content items that this activity is responsible for.  This AccessHandler (ui asynctask)
     * is a child of this object and is persisted when screen rotations occur.
     */
    private AccessHandler accessHandler;

    protected AccessHandler getAccessHandler() {
        return accessHandler;
    }

    /*
      * Specifies the Layout ID to be used in setContentView.
      */
    @Override
    protected int specifyContentViewId() {
        // The "side_nav" feature flag selects the expandable layout; the same flag also decides in
        // displayUserInfo whether the tablet user info block is filled.
        return ApplicationSettings.isFeatureEnabled("side_nav") ? R.layout.view_expandable_event_guide : R.layout.view_event_guide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only tablets get a banner; the phone layout is not given one here.
        if (ApplicationDelegate.isTablet()) {
            initBannerFragment(savedInstanceState);
        }

        // This must run before restoreAccessHandlerReference, because a new AccessHandler copies
        // getActiveEvent() into its arguments and would otherwise get null.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        profilePhotoUploader = new ProfilePhotoUploader();

        //This will either be restored or created - recall this is an 'asynctask'
        restoreAccessHandlerReference(savedInstanceState);

        // The event access record is written through the content resolver on a worker thread so
        // onCreate does not block; execute() puts it on AsyncTask's serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                EventAction.saveEventAccess(getContentResolver());
                return null;
            }
        }.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tablets refresh the user block on every start, because the login state may have changed
        // while the activity was stopped.
        if(isTablet()) {
            displayUserInfo();
        }
        // Both registrations made here are undone in onStop, so they stay paired across each start
        // and stop cycle.
        profilePhotoUploader.register(this);
        initBroadcastReceiver();
    }

    protected void initBannerFragment(Bundle savedInstanceState) {
        // On a fresh start the banner is created and placed in its container. After recreation the
        // fragment manager has already restored it, so it is looked up by tag instead, which
        // avoids adding a second copy.
        if (savedInstanceState == null) {
            bannerFragment = new BannerFragment();
            exchangeFragmentByTag(bannerFragment, BannerFragment.BANNER_TAG, R.id.sm_layout_banner);
        }
        else {
            bannerFragment = (BannerFragment) getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
        }
    }

    /**
     * Handles at most one queued action per call. The head is only peeked, and it is removed in
     * onPostExecute only when an achievement was loaded and the task was not cancelled. A head
     * with another action, or one whose achievement loads as null, stays in the queue.
     */
    public void processGameAction(final Queue<Intent> unprocessedGameActions) {
        final Intent intent = unprocessedGameActions.peek();

        if (intent != null) {
            String action = intent.getAction();
            if ("com.pelnenix.game.achievementAwarded".equals(action)) {

                final String achievementUID = intent.getExtras().getString("uid");
                new CustomAsyncTask<String, Void, Achievement>(this){

                    @Override
                    protected Achievement doInBackground(String... achievementParam) {
                        // Without an opened event oid no lookup is done, so the result is null and
                        // no snackbar is shown.
                        String eventOid = new OpenedEvent().getOid();
                        return TextUtils.isEmpty(eventOid) ? null : getAchievement(eventOid, achievementParam[0]);
                    }

                    @Override
                    protected void onActivityDetached() {
                        // Cancelling when the activity detaches makes isCancelled() true, so
                        // onPostExecute skips both the queue removal and the snackbar.
                        cancel(true);
                    }

                    @Override
                    protected void onPostExecute(final Achievement achievement) {
                        super.onPostExecute(achievement);
                        try {
                            if (!isCancelled() && achievement != null) {
                                unprocessedGameActions.remove(intent);
                                new AchievementSnackbarBuilder(achievement).show(findViewById(android.R.id.content));
                            }
                        }
                        catch (IllegalStateException e) {
                            CCLogger.warn(TAG, "registerGameBroadcastReceiver : onPostExecute", "Activity destroyed - catching AchievementDialogFragment state.  " + e);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, achievementUID);
            }
        }
    }

    /**
     * Runs on a worker thread. It returns null when there is no content resolver, no current
     * player for the event, or no achievement with that uid. When one is found, its points are
     * added to the player's score before it is returned, so each successful call also updates the
     * score.
     */
    protected Achievement getAchievement(String eventOid, String achievementUID) {
        Achievement achievement = null;
        if(getContentResolver() != null) {
            Player player = Player.loadCurrentPlayer(getContentResolver(), eventOid);
            if (player != null) {
                achievement = Achievement.load(getContentResolver(), eventOid, achievementUID);
                if (achievement != null) {
                    player.updateScore(getContentResolver(), achievement.getPoints());
                }
            }
        }
        return achievement;
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Lazy creation on first request; onRequestPermissionsResult goes through this getter, so
        // the manager exists even if nothing asked for it earlier.
        if(permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        if (DEBUG) {
            CCLogger.log(TAG, "onStop");
        }

        super.onStop();

        // The receiver is null only if onStart never ran; the unregister uses the same
        // application-context LocalBroadcastManager that registered it.
        if (receiver != null) {
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            instance.unregisterReceiver(receiver);
        }

        // Drops any HTTP requests still running for this activity so their callbacks do not reach
        // a stopped screen.
        CompassHttpClient.cancelAllRequestsInContext(this);

        profilePhotoUploader.unregister(this);
    }

    @Override
    protected void onDestroy() {
        if(DEBUG) {
            CCLogger.log(TAG, "onDestroy", String.format("exiting event : %s", Event.getSelectedEventOid()));
        }

        bannerFragment = null;

        try {
            // Calling the getter here creates a factory if none exists yet, and then closes its
            // handler.
            BitmapHandler bitmapHandler = getBitmapHandler();
            if(bitmapHandler != null) {
                bitmapHandler.close();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "onDestroy", String.format("failed to close resources. error message = %s", e.getLocalizedMessage()), e);
        }

        //Close our resources
        if (getResources() instanceof Closeable) {
            try {
                ((Closeable) getResources()).close();
            } catch (IOException e) {
                //It likely has closed already.
            }
        }

        // The superclass teardown runs last, after this class's resources are released.
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The active event is stored in the bundle so that initActiveEvent can restore it on
        // recreation.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    /**
     * This will return the DBContext.EVENT resources for this activity.
     */
    @Override
    public Resources getResources() {
        // Every getResources() call on this activity, including the badge title lookup in
        // showMyBadge, resolves against the EVENT database context.
        return getResources(DBContext.DBContextType.EVENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11 is the request code that editProfilePhoto passes to startActivityForResult, so only a
        // successful photo pick starts the upload and shows its progress dialog.
        if(11 == requestCode && resultCode == Activity.RESULT_OK) {
            DialogFragment dialog = profilePhotoUploader.uploadPhotoForResult(data, this);
            dialog.show(getSupportFragmentManager(), "progress_indicator");
        }

        //If they are logging out at the same time as an activity result is comming in, then this will go null.
        //Guard against it by checking for null.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
        // The result is also forwarded to the fragment tagged "centerFragment" when one exists.
        if(frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    /**
     * Called when user select a row in the resource list in s2 panel.
     */
    public void navigateToLaunchItem(final String url, final LaunchItem launchItem) {
        if (DEBUG) {
            CCLogger.log(TAG, "navigateToUrl", String.format("opening url = %s, launchItem = %s", url, launchItem));
        }

        if (url.startsWith("nx://fullTextSearch") && launchItem != null && !launchItem.isLocked()) {
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(this, url);
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            final long navigationStart = System.nanoTime();
            if (DebugConstants.DEBUG_SYNC) {
                CCLogger.verbose(TAG, "navigateToLaunchItem: ", "navigation started at " + navigationStart);
            }
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    final String eventOid = getActiveEvent().getOid();
                    long start = System.nanoTime();
                    if (DebugConstants.DEBUG_SYNC) {
                        CCLogger.verbose(TAG, "doInBackground", "Saving event action start at = " + start);
                    }
                    EventAction.saveEventActionForLaunchItem(eventOid, url, getContentResolver());
                    long end = System.nanoTime();
                    if (DebugConstants.DEBUG_SYNC) {
                        CCLogger.verbose(TAG, "doInBackground", "Saving event action end at = " + end);
                        // nanoTime differences are in nanoseconds, so dividing by 1e9 gives
                        // seconds: 250,000,000 ns gives 0.25.
                        float delta = ((float) (end - start)) / 1e9f;
                        CCLogger.verbose(TAG, "doInBackground", "event saving took = " + delta);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    long start = System.nanoTime();
                    if (DebugConstants.DEBUG_SYNC) {
                        CCLogger.verbose(TAG, "onPostExecute", "fire intent start at = " + start);
                    }
                    IntentBuilder intentBuilder = new IntentBuilder();
                    // The outer activity is passed explicitly, because inside the anonymous task
                    // "this" would refer to the task.
                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(GuideActivity.this, url);
                    if (intent != null) {
                        startActivity(intent);
                    }
                    long end = System.nanoTime();
                    if (DebugConstants.DEBUG_SYNC) {
                        CCLogger.verbose(TAG, "onPostExecute", "fire intent end at = " + end);
                    }
                    float deltaTime = ((float) (end - start)) / 1e9f;
                    if (DebugConstants.DEBUG_SYNC) {
                        CCLogger.verbose(TAG, "onPostExecute", "fire intent took = " + deltaTime);
                        // The total measures from the click in navigateToLaunchItem, so it
                        // includes the background save, the queueing delay and the intent launch.
                        float totalTime = ((float) (end - navigationStart)) / 1e9f;
                        CCLogger.verbose(TAG, "onPostExecute", "total time to fire intent = " + totalTime);
                    }

                }
            };
            // The thread pool executor lets this save run alongside other AsyncTasks instead of
            // waiting behind the serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private void initBroadcastReceiver() {
        // A new receiver is built on each onStart, and the one from the previous start was
        // unregistered in onStop.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DEBUG) {
                    CCLogger.log(TAG, "initBroadcastReceiver", String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent));
                }
                String action = intent.getAction();

                // The intent filter below admits only these three actions, so the switch covers
                // every action this receiver is given.
                switch (action) {
                    case "com.pelnenix.userUpdated":
                        displayUserInfo();
                        break;
                    case "com.pelnenix.userAddedToAttendeeList":
                        if (DebugConstants.DEBUG_MESSAGING) {
                            CCLogger.log(TAG, "initBroadcastReceiver", "User added to attendee list.");
                        }
                        break;
                    case "com.pelnenix.didMigrateDb":
                        String oid = null;
                        if (intent.getExtras() != null) {
                            oid = intent.getExtras().getString("oid");
                        }
                        // The map is unpacked only when the migrated database belongs to the
                        // currently selected event; other oids, or a missing extra, are ignored.
                        if (oid != null && oid.equals(Event.getSelectedEventOid())) {
                            // get the singleton instance so all the lock/unlock stuff works
                            MapInflateManager manager = MapInflateManager.getInstance(GuideActivity.this);
                            manager.startMapUnpack();
                        }
                        break;
                }
            }


        };
        // The three actions here must match the switch cases above.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.didMigrateDb");
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.userAddedToAttendeeList");
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        if (instance != null)
            instance.registerReceiver(receiver, intentFilter);
    }

    /**
     * Acts only on tablets, and only when there is no selected event or the side_nav feature is
     * off. It hides the user container when the user is not authenticated. Otherwise it shows the
     * container, and fills the name and icon only when both views exist in the current layout.
     */
    public void displayUserInfo() {
        //It is possible that we won't be logging in large and reach this point.
        if(ApplicationDelegate.isTablet() && (Event.getSelectedEvent() == null || !ApplicationSettings.isFeatureEnabled("side_nav"))) {
            //We can't always ensure that large tablet logic won't run on small screens (you never know what user can do)
            if (!isFinishing()) {
                LinearLayout userInfoContainer = (LinearLayout) findViewById(R.id.cc_event_extras_user_info_container);
                if(!AuthenticationHelper.isAuthenticated()) {
                    // hide user info
                    if (userInfoContainer != null) {
                        userInfoContainer.setVisibility(View.GONE);
                    }
                } else if (userInfoContainer != null) {
                    userInfoContainer.setVisibility(View.VISIBLE);
                    //It is possible to hide our views if you don't want to show them
                    TextView userNameField = (TextView) findViewById(R.id.cc_user_name);
                    LoadableImageView userIcon = (LoadableImageView) findViewById(R.id.cc_user_icon_async);
                    if (userNameField != null && userIcon != null) {
                        //We can hide these views (at least the name - we will still want to display user maybe?)
                        userNameField.setText(User.getInstance().displayName());
                        userNameField.setVisibility(View.VISIBLE);

                        ILoadable resource = User.getInstance().getUserIcon();
                        // A user without an icon resource gets the icon view hidden rather than
                        // left with a stale image.
                        if (resource != null) {
                            // The shared bitmap handler is set before the loadable so the image
                            // loads through the handler that onDestroy closes.
                            userIcon.setBitmapHandler(getBitmapHandler());
                            userIcon.setLoadable(resource);
                            userIcon.setVisibility(View.VISIBLE);
                        } else {
                            userIcon.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * If we have created an AccessHandler and the activity is going see a config change, this ensure that
     * we get the same instance so our orientation listener still works.
     */
    private void restoreAccessHandlerReference(Bundle savedInstanceState) {
        // After recreation the fragment manager has already restored the retained handler, so it
        // is fetched by tag. A fresh start creates it with the active event under
        // "com.pelnenix.activeEvent" and adds it without a view container, so it has no UI.
        if (savedInstanceState != null) {
            accessHandler = (AccessHandler) getSupportFragmentManager().findFragmentByTag("access_handler");
        } else {
            //Create a new handler and attach it to this activity.
            accessHandler = new AccessHandler();
            Bundle args = new Bundle();
            args.putParcelable("com.pelnenix.activeEvent", getActiveEvent());
            accessHandler.setArguments(args);

            //Make sure to do this!
            getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler").commit();
        }
    }

    /**
     * Has the View-argument form used for click handlers; the view is ignored, and logOut passes
     * null.
     */
    public void returnToEventDirectory(View v) {
        backToAllEvents();
    }

    @Override
    public void backToAllEvents() {
        IntentBuilder intentBuilder = new IntentBuilder();
        startActivity(intentBuilder.buildEventDirectoryIntent(this));
        // finish() removes this guide from the back stack once the directory has been started.
        finish();
    }

    /**
     * Logs out, then returns to the event directory or reopens the event guide.
     */
    @Override
    public void logOut() {
        // Once logout cleanup completes, a preview event returns to the directory and any other
        // event is reopened by oid. If no event is set, nothing happens after cleanup.
        AuthenticationHelper.logOut(GuideActivity.this, new CleanupLogoutTaskDelegate() {
            @Override
            public void cleanupFinished() {
                if (event != null) {
                    if (event.isPreview()) {
                        returnToEventDirectory(null);
                    } else {
                        openEventGuide(event.getOid());
                    }
                }
            }
        });
    }

    /**
     * Selects the event, resets the drawer fragment to its default view when this activity is an
     * EventGuideController, closes the phone drawer, and restarts the guide. The active event is
     * passed under the same extra key that AccessHandler's arguments use.
     */
    protected void openEventGuide(String eventOid) {
        Event.setSelectedEvent(eventOid);
        if (GuideActivity.this instanceof EventGuideController) {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag(ApplicationDelegate.isTablet() ? "drawerFragmentTablet" : "drawerFragmentPhone");
            if (fragment instanceof EventExtrasExpandableFragment) {
                ((EventExtrasExpandableFragment) fragment).returnDefaultView();
            }
        }

        if ((!ApplicationDelegate.isTablet()) && isDrawerOpen()) {
            closeDrawer();
        }
        IntentBuilder intentBuilder = new IntentBuilder();
        Intent intent = intentBuilder.buildEventGuideReturnIntent(GuideActivity.this);
        intent.putExtra("com.pelnenix.activeEvent", getActiveEvent());
        startActivity(intent);
    }

    /**
     * Show profile settings
     */
    @Override
    public void showProfileSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showProfileSettings(null, null, this);
    }

    /**
     * Show accounts settings
     */
    @Override
    public void showAccountSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showAccountSettings(this);
    }

    /**
     * Show the user's badge
     */
    @Override
    public void showMyBadge() {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://myBadge");
        builder.appendQueryParameter("listName", getResources().getString(com.pelnenix.bearing.R.string.cc_my_badge));
        String uriString = builder.toString();
        DrawerNavigationHelper.open(uriString, this, null);
    }

    @Override
    public void logIn() {
        // Without a network the user gets a connectivity dialog. When already authenticated,
        // nothing happens.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if(!AuthenticationHelper.isAuthenticated()) {
                AuthenticationHelper.redirectToLoginPage(this);
            }
        } else {
            showConnectivityError();
        }
    }

    @Override
    public void editProfilePhoto() {
        //Request they choose an image
        Intent intent = profilePhotoUploader.promptEditProfilePhoto(GuideActivity.this, true, false);
        // The request code must stay 11 to match the check in onActivityResult.
        startActivityForResult(intent, 11);
    }

    @Override
    public void showDiagnosticTool() {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://debug");
        String uriString = builder.toString();
        DrawerNavigationHelper.open(uriString, GuideActivity.this, null);
        // The drawer is closed after the debug screen is opened, so the new screen is not left
        // behind an open drawer.
        closeDrawer();
    }

    @Override
    public void showSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(this,"nx://settings");
        startActivity(intent);
    }

    private void showConnectivityError() {
        SimpleAlertDialogBuilder.showCheckConnectivityDialog(GuideActivity.this);
    }

    @Override
    protected void onDrawerOpen() {
        // Only the phone drawer fragment is looked up, and it is cast only when it is an
        // EventExtrasExpandableFragment.
        AnalyticsEngine.logEventDrawerOpened();
        if(getSupportFragmentManager() != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("drawerFragmentPhone");
            if(fragment instanceof EventExtrasExpandableFragment) {
                EventExtrasExpandableFragment extrasFragment = (EventExtrasExpandableFragment)fragment;
                extrasFragment.hideDiagnosticTool();
            }
        }
    }

    @Override
    protected void onDrawerClose() {
        // Dismisses the soft keyboard when the drawer closes.
        KeyboardHelper.dismissKeyboard(GuideActivity.this);
    }

    /**
     * Save the player action and process the game action.
     */
    public void registerPlayerAction(final PlayerAction.TriggerName triggerName) {
        // Does nothing unless the game is enabled. The action is saved only when a current player
        // exists for the event. The player's unprocessed queue is then handed to processGameAction
        // on the main thread, which handles at most its first entry.
        if (new GameState().isGameEnabled()) {
            new AsyncTask<Void, Void, Player>() {

                @Override
                protected Player doInBackground(Void... params) {
                    Player player = null;
                    if (getContentResolver() != null) {
                        String eventOid = getActiveEvent().getOid();
                        player = Player.loadCurrentPlayer(getContentResolver(), eventOid);
                        if (player != null) {
                            PlayerAction playerAction = PlayerAction.init(eventOid, triggerName);
                            if (playerAction != null) {
                                playerAction.save(getContentResolver(), eventOid);
                            }
                        }
                    }

                    return player;
                }

                @Override
                protected void onPostExecute(Player player) {
                    super.onPostExecute(player);
                    if (player != null) {
                        processGameAction(player.getUnprocessedActions());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
