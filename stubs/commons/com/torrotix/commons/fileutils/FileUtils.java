// Stand-in for the maker's helper com.torrotix.commons.fileutils.FileUtils (not served by any
// registry), written from its callers; the work is handed on to commons-io and java.nio.file.
package com.torrotix.commons.fileutils;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * File helpers.
 */
public final class FileUtils {

    private static final long RETRY_PAUSE_MILLIS = 100;

    private FileUtils() {
    }

    /**
     * Make sure the directory exists, creating it and its missing parents.
     *
     * @throws UncheckedIOException if it does not exist and cannot be created.
     */
    public static void assertDirectory(File directory) {
        try {
            IO.mkdirs(directory);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Delete a file or a directory with its content, without reporting errors.
     *
     * @return true if it is gone.
     */
    public static boolean deleteFile(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file) || !file.exists();
    }

    /**
     * Delete a file or a directory with its content, trying again (for files that are still held
     * open for a moment) until it is gone or the time is up.
     *
     * @param file the file or directory.
     * @param waitMillis how long to keep trying.
     * @throws IOException the last failure if it could not be deleted in time.
     */
    public static void retryDeleteFileWaiting(File file, long waitMillis) throws IOException {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true) {
            try {
                IO.delete(file);
                return;
            }
            catch (IOException e) {
                if (System.currentTimeMillis() >= deadline) {
                    throw e;
                }
                pause();
            }
        }
    }

    /**
     * Move a file to its destination (replaced if it exists). If the source cannot be moved
     * (e.g. it is held open), it is copied and the source deleted, trying the delete again
     * until the time is up.
     *
     * @param source the file to move.
     * @param destination where it goes.
     * @param waitMillis how long to keep trying to delete the source after a copy.
     * @throws IOException if it could not be moved or copied, or the source not deleted in time.
     */
    public static void moveFileRetryingDelete(File source, File destination, long waitMillis)
            throws IOException {
        try {
            IO.move(source, destination);
        }
        catch (IOException e) {
            IO.copy(source, destination);
            retryDeleteFileWaiting(source, waitMillis);
        }
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(RETRY_PAUSE_MILLIS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }
}
