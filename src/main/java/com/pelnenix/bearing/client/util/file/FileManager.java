/*
 * Unpacks a downloaded zip into a file of a chosen name, and moves a file into place through a
 * synced temporary copy and a rename. Both methods log failures and report them as null or false.
 * They share the copy loop and closeQuietly, and remove their partial output when something fails.
 */
package com.pelnenix.bearing.client.util.file;

import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File work for downloaded event databases: unpacking the downloaded zip and putting the result in
 * place without ever leaving a half-written target.
 */
public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();
    private static final int BUFFER_SIZE = 16 * 1024;

    private static FileManager instance;

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /** Writes the zip's first file to toDir/targetFilename; returns targetFilename, or null on failure. */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String zipPath, String toDir, String targetFilename) {
        if (zipPath == null || toDir == null || targetFilename == null) {
            return null;
        }
        File directory = new File(toDir);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            CCLogger.error(TAG, "unzip", "unable to create " + toDir);
            return null;
        }
        File target = new File(directory, targetFilename);
        ZipInputStream zipInput = null;
        try {
            zipInput = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry;
            // Skips directory entries and stops at the first file entry; if the loop runs out,
            // entry is null.
            while ((entry = zipInput.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    break;
                }
            }
            if (entry == null) {
                CCLogger.warn(TAG, "unzip", "no file in " + zipPath);
                return null;
            }
            // The entry's own name is ignored: the content always goes to toDir/targetFilename and
            // replaces any file already there.
            OutputStream output = new FileOutputStream(target);
            try {
                // ZipInputStream returns -1 at the end of the current entry, so only this one
                // entry is copied.
                copy(zipInput, output);
            } finally {
                output.close();
            }
            return targetFilename;
        } catch (IOException e) {
            CCLogger.error(TAG, "unzip", "unable to unzip " + zipPath, e);
            // Removes a partly written target so no truncated file is left behind.
            target.delete();
            return null;
        } finally {
            closeQuietly(zipInput);
        }
    }

    /**
     * Copies to a temporary file beside the target and renames that over it, so a failure leaves the
     * previous target as it was.
     */
    public boolean moveFileSafely(String fromPath, String toPath) {
        if (fromPath == null || toPath == null) {
            return false;
        }
        File source = new File(fromPath);
        File target = new File(toPath);
        if (!source.isFile()) {
            CCLogger.warn(TAG, "moveFileSafely", "no file " + fromPath);
            return false;
        }
        // Source and target are the same file, so there is nothing to move and the call counts as
        // done.
        if (source.getAbsoluteFile().equals(target.getAbsoluteFile())) {
            return true;
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            CCLogger.error(TAG, "moveFileSafely", "unable to create " + parent);
            return false;
        }
        // Example: toPath /x/event_a.db gives /x/event_a.db.tmp, in the same directory, so the
        // rename stays on one file system.
        File temp = new File(parent, target.getName() + ".tmp");
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(temp);
            copy(input, output);
            // Forces the copied bytes to storage before the rename makes them visible under the
            // target name.
            output.getFD().sync();
        } catch (IOException e) {
            CCLogger.error(TAG, "moveFileSafely", "unable to copy " + fromPath, e);
            // Closed before delete so the partly written temp file is released; the second close
            // in finally then does nothing.
            closeQuietly(output);
            temp.delete();
            return false;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
        // Until this rename succeeds the old target is untouched; on failure only the temp file is
        // removed.
        if (!temp.renameTo(target)) {
            CCLogger.error(TAG, "moveFileSafely", "unable to rename " + temp + " to " + target);
            temp.delete();
            return false;
        }
        // The target is already in place, so a source that cannot be deleted only gets a warning
        // and the move still reports true.
        if (!source.delete()) {
            CCLogger.warn(TAG, "moveFileSafely", "unable to delete " + fromPath);
        }
        return true;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // Writes only the count just read, since the last read usually fills part of the buffer.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
