package com.torrotix.vfs.client.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * A local cache of downloaded file contents, kept in a directory by their
 * content hash.
 */
public class Cache {

    private static final Logger log = Logger.getLogger(Cache.class);

    private final File directory;

    /**
     * @param directory The directory of the cache, created if missing
     * @throws IOException if the directory cannot be created
     */
    public Cache(File directory) throws IOException {
        this.directory = directory;
        // An existing directory is accepted as is. mkdirs also fails when a plain file sits at
        // this path.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create cache directory " + directory);
        }
    }

    /**
     * @param hash The content hash
     * @return Whether the content is in the cache
     */
    public boolean isCached(byte[] hash) {
        // Only a regular file counts. Staging files have a different name, so content still being
        // written is never reported as cached.
        return getFile(hash).isFile();
    }

    /**
     * @param hash The content hash
     * @return A stream of the cached content, or null if it is not cached
     * @throws IOException if the content cannot be read
     */
    public InputStream get(byte[] hash) throws IOException {
        try {
            // FileInputStream throws FileNotFoundException for a missing, unreadable or directory
            // path, so all of these read as not cached.
            return new FileInputStream(getFile(hash));
        }
        catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Start adding content to the cache. The content becomes visible on
     * {@link CacheStagingFile#commit()}.
     * @param hash The content hash
     * @return The staging file to write the content to
     * @throws IOException if the staging file cannot be created
     */
    public CacheStagingFile stage(byte[] hash) throws IOException {
        File file = getFile(hash);
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create cache directory " + parent);
        }
        // The random UUID keeps concurrent stagings of the same hash in separate files.
        File staging = new File(parent, file.getName() + "." + UUID.randomUUID() + ".tmp");
        log.debug("Staging cache file " + staging);
        return new CacheStagingFile(staging, file);
    }

    /**
     * @param hash The content hash
     * @return The cache file of the content
     */
    private File getFile(byte[] hash) {
        String name = Hex.encodeHexString(hash);
        // Spreads files over subdirectories named by the first two hex digits. Hash bytes 0xab
        // 0x12 give ab/ab12. The hash needs at least one byte or substring throws.
        return new File(new File(directory, name.substring(0, 2)), name);
    }
}
