/*
 * Downloads a URL into a file on the calling thread and reports begin, percent progress,
 * completion or error to an optional delegate. downloadFile opens an HTTP connection, rejects any
 * status outside 200 to 299, creates the parent directory, then copies the body in 16 KiB chunks.
 * On any IOException or RuntimeException it deletes a partly written file, reports the error and
 * returns null. The connection is disconnected on both paths. setDelegate must be called before
 * downloadFile for the callbacks to fire.
 */
package com.pelnenix.net;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file, blocking the calling thread.
 */
public class LargeFileDownloader {
    private static final String TAG = LargeFileDownloader.class.getSimpleName();

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    private final String url;
    private final String targetPath;
    private ILongRunningProcessDelegate delegate;

    public LargeFileDownloader(String url, String targetPath) {
        this.url = url;
        this.targetPath = targetPath;
    }

    public void setDelegate(ILongRunningProcessDelegate delegate) {
        this.delegate = delegate;
    }

    /** The target path, or null on any failure (a partial file is deleted). */
    public String downloadFile() {
        if (delegate != null) {
            delegate.processDidBeginTask(this, url);
        }
        File target = new File(targetPath);
        HttpURLConnection connection = null;
        // Set just before the target file is opened, so a failure before then never deletes a file
        // that already sat at the target path.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }

            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }

            // getContentLength gives -1 when the server sends no length, and the total > 0 check
            // below then skips all progress reports.
            long total = connection.getContentLength();
            long written = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[16 * 1024];
            writing = true;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    if (total > 0 && delegate != null) {
                        // Progress goes out only when the whole percent changes. For example,
                        // 5,000 of 20,000 bytes gives 25, and later chunks that still give 25 send
                        // nothing.
                        int percent = (int) (written * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            delegate.processDidUpdateToPercentComplete(this, percent);
                        }
                    }
                }
            }

            if (delegate != null) {
                delegate.processDidComplete(this, targetPath);
            }
            return targetPath;
        } catch (IOException | RuntimeException e) {
            CCLogger.warn(TAG, "downloadFile", "failed to download " + url + ": " + e);
            if (writing && target.exists() && !target.delete()) {
                CCLogger.warn(TAG, "downloadFile", "could not delete partial file " + targetPath);
            }
            if (delegate != null) {
                // The delegate gets the URL as the error message; the cause travels as the
                // exception argument.
                delegate.processDidError(this, url, e);
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
