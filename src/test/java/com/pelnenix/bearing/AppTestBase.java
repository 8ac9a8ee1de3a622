/*
 * Base class for the app's Robolectric tests. The stub server starts once per class and is reset
 * before each test, and app singletons and the local broadcast manager are cleared around each
 * test. A real EventDownloadService is created and registered as the binder for binds to it.
 * waitFor drives the app synchronously until a condition holds, and prepareEvent, openEvent and
 * signIn build on it to put an event or a user in place.
 */
package com.pelnenix.bearing;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.authentication.AuthenticationPersistence;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.content.GameContentProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric plays the host: it starts the services the app asks for, binds EventDownloadService and
 * registers the game provider. The stub server runs on loopback for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;
    protected Application app;
    protected EventDownloadService downloadService;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @Before
    public void resetApp() throws Exception {
        // Each test starts from the server's reset state, then runs with both version thresholds
        // at 1.
        server.reset();
        StubServer.setVersionThresholds(1, 1);
        app = RuntimeEnvironment.getApplication();
        // singletons outlive the per-test Application in Robolectric's class loader
        for (String name : new String[]{"com.pelnenix.bearing.net.httpclient.NetworkQueue",
                "com.pelnenix.bearing.client.model.User", "com.pelnenix.bearing.client.util.db.StorageManager",
                "com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient",
                "com.pelnenix.bearing.client.eventguide.map.MapInflateManager"}) {
            // Nulls each listed class's static instance field by reflection so that its next
            // getInstance builds a fresh one; a class without such a field makes setup throw.
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Event.setSelectedEvent((JSONObject) null);
        Robolectric.setupContentProvider(GameContentProvider.class, "com.pelnenix.apptAvysb4CXb.game.provider");
        // Created directly so tests hold the instance and can call it; the binder registration
        // below makes the app's binds to this component receive this same service.
        downloadService = Robolectric.buildService(EventDownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EventDownloadService.class), downloadService.onBind(null));
    }

    @After
    public void dropLocalReceivers() throws Exception {
        // LocalBroadcastManager is a singleton too: the receivers of this test's activities would
        // otherwise hear the next test's broadcasts (a directory's user refresh raced the next test)
        Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Prepares the event as a tap in the directory does and answers the prepare broadcast's action. */
    protected String prepareEvent(String oid) throws Exception {
        // A one-element array lets the anonymous receiver hand the action back; it stays null
        // until either the success or the failed broadcast arrives.
        final String[] result = new String[1];
        IntentFilter filter = new IntentFilter("com.pelnenix.eventDownloadService.prepare.success");
        filter.addAction("com.pelnenix.eventDownloadService.prepare.failed");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getAction();
            }
        }, filter);
        downloadService.prepareEventToLaunch(oid);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    protected void openEvent(String oid) throws Exception {
        prepareEvent(oid);
        // The prepare result is not checked; the event is selected either way.
        Event.setSelectedEvent(oid);
    }

    protected void signIn(String oid, String token) {
        new AuthenticationPersistence(oid, token).saveToSharedPreferences(app);
    }

    /** Runs the main looper and the services the app started until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread, which is where local broadcasts and UI
            // callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records started services, so they are run here; the short sleep
            // below gives background threads, such as requests to the stub server, time to
            // progress.
            runStartedServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Reads the class from the intent's component, so only explicit intents can be run;
            // each one gets a fresh instance and a single start command with flags 0 and start id
            // 1.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }
}
