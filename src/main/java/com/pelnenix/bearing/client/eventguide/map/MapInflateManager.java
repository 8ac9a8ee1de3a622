/*
 * Keeps one app-wide instance whose locked flag, read and written under the instance's monitor,
 * turns away a second startMapUnpack while a worker thread is busy. The worker reads every stored
 * Map row, builds the event's folder, and for each map still without an image downloads it to a
 * .part file and renames it into place. Each map is handled on its own, so one failed download
 * leaves the rest going, and a later call fetches only the images still missing.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.util.List;

/**
 * Unpacks the selected event's maps: downloads the image of each map of its database into
 * filesDir/maps/&lt;eventOid&gt;/&lt;mapOid&gt;.png when it is not there yet. One unpack runs at a time.
 */
public class MapInflateManager {

    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    private static MapInflateManager instance;

    private final Context context;
    private boolean locked;

    private MapInflateManager(Context context) {
        // Keeps the application context, so the singleton holds no reference to the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized MapInflateManager getInstance(Context context) {
        if (instance == null) {
            instance = new MapInflateManager(context);
        }
        return instance;
    }

    public void startMapUnpack() {
        // The check and the set of locked share one lock, so two callers cannot both pass.
        synchronized (this) {
            if (locked) {
                if (DEBUG) CCLogger.log(TAG, "startMapUnpack", "an unpack is already running");
                return;
            }
            locked = true;
        }
        // Read on the calling thread before the worker starts, so the unpack uses the event
        // selected at call time.
        final String eventOid = Event.getSelectedEventOid();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty event oid does no work, but finally still releases the lock.
                    if (!TextUtils.isEmpty(eventOid)) {
                        unpackMaps(eventOid);
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "startMapUnpack", "map unpack failed", e);
                } finally {
                    synchronized (MapInflateManager.this) {
                        locked = false;
                    }
                }
            }
        }, TAG).start();
    }

    private void unpackMaps(String eventOid) {
        List<Map> maps = SyncObject.findAll(Map.class, null, null, null);
        if (maps == null) {
            return;
        }
        // For event "e7" and map "m1" the image lands at filesDir/maps/e7/m1.png, written first as
        // m1.png.part.
        File directory = new File(new File(context.getFilesDir(), "maps"), eventOid);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            CCLogger.warn(TAG, "unpackMaps", "cannot create " + directory);
            return;
        }
        for (Map map : maps) {
            String imageUrl = map.getImageUrl();
            // Maps without an image url or an oid have no file name and are skipped.
            if (TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(map.getOid())) {
                continue;
            }
            File target = new File(directory, map.getOid() + ".png");
            // An existing image is kept, so a rerun only downloads what is missing.
            if (target.exists()) {
                continue;
            }
            // downloaded beside the target and renamed, so a broken download never counts as done
            File partial = new File(directory, map.getOid() + ".png.part");
            String path = new LargeFileDownloader(imageUrl, partial.getAbsolutePath()).downloadFile();
            // A null path from downloadFile or a failed rename both count as failure, and the
            // partial file is deleted.
            if (path != null && partial.renameTo(target)) {
                if (DEBUG) CCLogger.log(TAG, "unpackMaps", "map image stored: " + target);
            } else {
                partial.delete();
                CCLogger.warn(TAG, "unpackMaps", "map image download failed: " + imageUrl);
            }
        }
    }
}
