/*
 * Shows ILoadable images in ImageViews. Resource images are set at once. Url images are keyed by
 * url and target size, served from an LruCache when present, and otherwise downloaded and decoded
 * on a two-thread pool. Two main-thread structures link requests to results: waitingViews holds
 * the key each view last asked for, and pendingKeys holds the keys already downloading, so views
 * waiting on one key share one download. A finished download returns to the main thread through
 * mainHandler, where deliver fills only the views still waiting for that key.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Loads images into image views: drawables at once, urls downloaded on a small pool of threads and
 * decoded, then kept in a memory cache. A downloaded image is only shown if the view still waits
 * for it (list rows get reused). Must be used from the main thread.
 */
public class BitmapHandler implements ILoadableHandler, Closeable {

    private static final String TAG = BitmapHandler.class.getSimpleName();

    private static final int TIMEOUT_MILLIS = 15000;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;

    /** The image key each view waits for; main thread only. */
    private final Map<ImageView, String> waitingViews = new WeakHashMap<ImageView, String>();

    /** Keys being downloaded; main thread only. */
    private final Set<String> pendingKeys = new HashSet<String>();

    public BitmapHandler(Context context) {
        // One eighth of the heap in KB, capped at 16384 KB. For example, a 256 MB heap gives
        // 32768, capped to 16384, and a 64 MB heap gives 8192.
        int cacheKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, 16 * 1024);
        cache = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in KB to match the limit, with at least 1 so tiny bitmaps
                // still count; a 100x100 ARGB_8888 bitmap is 40000 bytes, which counts as 39.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    @Override
    public void load(ILoadable loadable, ImageView view) {
        if (view == null) {
            return;
        }
        if (loadable == null) {
            // Dropping the view's waiting key keeps an earlier download from later overwriting
            // what is set here.
            waitingViews.remove(view);
            view.setImageDrawable(null);
        } else if (loadable instanceof ResLoadable) {
            waitingViews.remove(view);
            view.setImageResource(((ResLoadable) loadable).getResId());
        } else if (loadable instanceof SizedLoadable) {
            SizedLoadable sized = (SizedLoadable) loadable;
            ILoadable placeholder = sized.getPlaceholder();
            // The placeholder shows until the inner image arrives; only a resource placeholder is
            // supported, and anything else blanks the view.
            if (placeholder instanceof ResLoadable) {
                view.setImageResource(((ResLoadable) placeholder).getResId());
            } else {
                view.setImageDrawable(null);
            }
            if (sized.getInner() instanceof ListLoadable) {
                request(((ListLoadable) sized.getInner()).getUrl(), sized.getWidth(), sized.getHeight(), view);
            } else if (sized.getInner() != null) {
                load(sized.getInner(), view);
            } else {
                waitingViews.remove(view);
            }
        } else if (loadable instanceof ListLoadable) {
            view.setImageDrawable(null);
            request(((ListLoadable) loadable).getUrl(), 0, 0, view);
        } else {
            CCLogger.warn(TAG, "load", "unknown loadable " + loadable);
        }
    }

    private void request(final String url, final int width, final int height, ImageView view) {
        if (TextUtils.isEmpty(url)) {
            waitingViews.remove(view);
            return;
        }
        // Size is part of the key, so one url at two sizes is cached and downloaded separately,
        // for example url@0x0 and url@120x80.
        final String key = url + "@" + width + "x" + height;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            waitingViews.remove(view);
            view.setImageBitmap(cached);
            return;
        }

        // Replaces the view's previous key, so a reused row only receives the image it last asked
        // for.
        waitingViews.put(view, key);
        // The key is already downloading; this view is served when that download is delivered.
        if (!pendingKeys.add(key)) {
            return;
        }
        try {
            // execute throws RejectedExecutionException once close has shut the pool down; the
            // catch then releases the key so it is not left pending.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = download(url, width, height);
                    if (bitmap != null) {
                        // Stored from the pool thread before delivery, so a request arriving in
                        // between finds it in the cache.
                        cache.put(key, bitmap);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted even for a failed download, so the key leaves pendingKeys and
                            // a later request can try again.
                            deliver(key, bitmap);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // closed
            pendingKeys.remove(key);
        }
    }

    private void deliver(String key, Bitmap bitmap) {
        pendingKeys.remove(key);
        // Iterates over a copy, because removing from waitingViews while iterating it would throw
        // ConcurrentModificationException.
        for (Map.Entry<ImageView, String> entry : new WeakHashMap<ImageView, String>(waitingViews).entrySet()) {
            if (key.equals(entry.getValue())) {
                waitingViews.remove(entry.getKey());
                // On failure the matching views stop waiting and keep their placeholder.
                if (bitmap != null) {
                    entry.getKey().setImageBitmap(bitmap);
                }
            }
        }
    }

    /** Runs on a pool thread; null on any failure. */
    private Bitmap download(String url, int width, int height) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Only 2xx passes: 404 / 100 is 4 and 304 / 100 is 3. A connection that is not HTTP
            // skips the check.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() / 100 != 2) {
                CCLogger.warn(TAG, "download", "HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + url);
                return null;
            }
            return decode(CompassHttpResult.readBytes(connection.getInputStream()), width, height);
        } catch (IOException e) {
            CCLogger.warn(TAG, "download", "failed for " + url + ": " + e);
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** With a size, the image is scaled down to fit width x height. */
    static Bitmap decode(byte[] bytes, int width, int height) {
        if (width <= 0 || height <= 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int sampleSize = 1;
        // Doubles the sample size while halving again still leaves both sides at least the target.
        // For example, 2000x1500 for 300x200 stops at 4, since 2000/8 = 250 < 300.
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            return null;
        }

        // The smaller ratio fits both sides: the 500x375 sampled image above gives min(0.6, 0.533)
        // and becomes 267x200. Only a scale below 1 is applied, so images are never enlarged.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1f) {
            int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            // createScaledBitmap can return the same bitmap, so the original is recycled only when
            // a new one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    @Override
    public void close() throws IOException {
        // shutdownNow interrupts running downloads and makes later execute calls throw
        // RejectedExecutionException.
        executor.shutdownNow();
        cache.evictAll();
        waitingViews.clear();
        pendingKeys.clear();
    }
}
