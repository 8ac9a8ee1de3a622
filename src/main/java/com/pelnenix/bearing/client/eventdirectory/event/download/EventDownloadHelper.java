/*
 * Coordinates event preparation between the UI and a bound EventDownloadService, and hands each
 * outcome to whatever activity is attached when it arrives. prepareEvent records the oid, then
 * either calls the service or queues the oid until onServiceConnected flushes the queue. Outcomes
 * come back as local broadcasts. The receiver acts only on oids this helper requested, each once,
 * and parks outcomes that arrive while the host is stopped until the next onStart. The binding and
 * the receiver use the application context and last from onCreate to onDestroy, so they survive
 * the activity being recreated.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Headless, retained fragment ("download_manager") that has EventDownloadService prepare an event
 * and reacts to the outcome: success opens the event through SplashController (or tells a host
 * implementing {@link EventPreparedListener}), failure shows an alert.
 */
public class EventDownloadHelper extends Fragment {

    private static final String TAG = EventDownloadHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    /**
     * These action and extra names must match the broadcasts EventDownloadService sends, or no
     * outcome is ever received.
     */
    private static final String ACTION_PREPARE_SUCCESS = "com.pelnenix.eventDownloadService.prepare.success";
    private static final String ACTION_PREPARE_FAILED = "com.pelnenix.eventDownloadService.prepare.failed";
    private static final String EXTRA_EVENT_OID = "EventDownloadService.Extra.EventOid";

    /** A host implementing this is told the outcome instead of the default handling. */
    public interface EventPreparedListener {
        void onEventPrepared(String eventOid);

        void onEventPrepareFailed(String eventOid);
    }

    /**
     * Set once bound, and cleared on disconnect or destroy. While it is null, requests are queued.
     */
    private EventDownloadService service;
    /**
     * Whether bindService succeeded, so onDestroy only unbinds a connection that was actually
     * made.
     */
    private boolean bound;
    /** oids asked for before the service was bound */
    private final List<String> queuedOids = new ArrayList<String>();
    /** oids this helper asked for; broadcasts about other events are ignored */
    private final Set<String> requestedOids = new HashSet<String>();
    /** outcomes that arrived while no started activity was attached */
    private final List<Intent> pendingResults = new ArrayList<Intent>();
    /**
     * True between onStart and onStop. Outcomes are delivered immediately only during that time.
     */
    private boolean started;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves service null, so queued oids stay queued and later
            // requests keep queueing.
            if (binder instanceof EventDownloadService.EventDownloadServiceBinder) {
                service = ((EventDownloadService.EventDownloadServiceBinder) binder).getService();
                for (String oid : queuedOids) {
                    service.prepareEventToLaunch(oid);
                }
                // The queue is cleared after flushing, so a later reconnection does not request
                // the same events again.
                queuedOids.clear();
            } else {
                CCLogger.warn(TAG, "onServiceConnected", "unexpected binder " + binder);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays in place. With BIND_AUTO_CREATE the system calls
            // onServiceConnected again when the service restarts, and prepareEvent queues in the
            // meantime.
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String oid = intent.getStringExtra(EXTRA_EVENT_OID);
            // remove both checks and consumes the oid, so a second broadcast for the same event is
            // ignored until prepareEvent is called for it again.
            if (oid == null || !requestedOids.remove(oid)) {
                return;
            }
            // While the host is stopped, or while the fragment is retained with no activity during
            // a configuration change, outcomes are parked instead of opening screens or dialogs.
            if (started && getActivity() != null) {
                deliver(intent);
            } else {
                pendingResults.add(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the binding, the receiver and the pending state across
        // configuration changes, so in-flight requests are not lost.
        setRetainInstance(true);

        Context appContext = ApplicationDelegate.getContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREPARE_SUCCESS);
        filter.addAction(ACTION_PREPARE_FAILED);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
        // Binding is asynchronous. Until onServiceConnected runs, prepareEvent only queues oids.
        bound = appContext.bindService(new Intent(appContext, EventDownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // Parked outcomes are delivered oldest first. If no activity is attached, the loop stops
        // and the rest stay parked.
        while (!pendingResults.isEmpty() && getActivity() != null) {
            deliver(pendingResults.remove(0));
        }
    }

    @Override
    public void onStop() {
        // Cleared before super, so outcomes arriving from this point on are parked.
        started = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Context appContext = ApplicationDelegate.getContext();
        // The receiver is unregistered here rather than in onStop, so outcomes arriving while the
        // host is stopped can still be parked.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        if (bound) {
            appContext.unbindService(connection);
            bound = false;
        }
        service = null;
        super.onDestroy();
    }

    public void prepareEvent(String eventOid) {
        if (DEBUG) CCLogger.log(TAG, "prepareEvent", eventOid);
        // The oid is recorded before the service is asked, so its outcome is recognised whenever
        // it arrives. Two calls for one oid before an outcome still produce one delivery, because
        // the set holds a single entry.
        requestedOids.add(eventOid);
        if (service != null) {
            service.prepareEventToLaunch(eventOid);
        } else {
            queuedOids.add(eventOid);
        }
    }

    private void deliver(Intent result) {
        Activity activity = getActivity();
        String oid = result.getStringExtra(EXTRA_EVENT_OID);
        // Any action other than success, which here means the failed action, counts as failure.
        boolean success = ACTION_PREPARE_SUCCESS.equals(result.getAction());
        if (DEBUG) CCLogger.log(TAG, "deliver", oid + " success = " + success);

        // A host that implements the listener gets the outcome instead of the splash screen or the
        // alert.
        if (activity instanceof EventPreparedListener) {
            if (success) {
                ((EventPreparedListener) activity).onEventPrepared(oid);
            } else {
                ((EventPreparedListener) activity).onEventPrepareFailed(oid);
            }
            return;
        }

        // Even on success, the alert is shown if no stored event is found for the oid.
        Event event = success ? SyncObject.findFirstByOid(Event.class, oid) : null;
        if (event != null) {
            Intent intent = new Intent(activity, SplashController.class);
            // The Event is passed as an intent extra, so it is Parcelable or Serializable for this
            // call to compile.
            intent.putExtra("com.pelnenix.activeEvent", event);
            startActivity(intent);
        } else {
            SimpleAlertDialogBuilder.showAlert(activity, R.string.cc_event_open_failed_title, R.string.cc_event_open_failed_message);
        }
    }
}
