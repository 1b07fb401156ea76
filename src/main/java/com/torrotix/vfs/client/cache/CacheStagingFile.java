package com.torrotix.vfs.client.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Content being added to a {@link Cache}: written to a staging file, then
 * committed to its cache file or aborted.
 */
public class CacheStagingFile {

    private final File stagingFile;
    private final File cacheFile;
    private final OutputStream stream;

    /**
     * @param stagingFile The file the content is written to
     * @param cacheFile The cache file the content is moved to on commit
     * @throws IOException if the staging file cannot be opened
     */
    CacheStagingFile(File stagingFile, File cacheFile) throws IOException {
        this.stagingFile = stagingFile;
        this.cacheFile = cacheFile;
        // Opening creates or truncates the staging file here, so each instance must end in commit
        // or abort to close the stream.
        this.stream = new FileOutputStream(stagingFile);
    }

    /**
     * @return The stream to write the content to
     */
    public OutputStream getStream() {
        return stream;
    }

    /**
     * Close the stream and move the content into the cache.
     * @throws IOException if the content cannot be moved
     */
    public void commit() throws IOException {
        // Closed first so every byte is flushed before the file is moved.
        stream.close();
        // The staging file is in the same directory as the cache file, so an atomic rename
        // applies. Readers then see no cache file or the whole one, never a partial one.
        Files.move(stagingFile.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Close the stream and discard the content.
     * @throws IOException if the stream cannot be closed
     */
    public void abort() throws IOException {
        try {
            stream.close();
        }
        finally {
            // In finally so the staging file is deleted even when close throws; a failed delete is
            // ignored.
            stagingFile.delete();
        }
    }
}
