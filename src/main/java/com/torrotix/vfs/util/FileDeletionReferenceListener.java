package com.torrotix.vfs.util;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A ReferenceListener that takes a FileStore parameter and deletes
 * files that have no references.
 * 
 */
public class FileDeletionReferenceListener
implements ReferenceListener {
    /**
     * Log4j logger. */
    private static final Logger log = Logger
        .getLogger(FileDeletionReferenceListener.class);

    private final FileStore fileStore;
    /**
     * Constructor.
     * 
     * @param fileStore the store whose files are deleted
     */
    public FileDeletionReferenceListener(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    @Override
    public void referencesRemoved(Object object) {
        // Notifications carry any Object, so anything other than a Hash is ignored and no file is
        // deleted.
        if (object instanceof Hash) {
            final Hash hash = (Hash) object;
            File file = fileStore.getFile(hash);
            try {
                IO.delete(file);
            }
            catch (IOException e) {
                // The failure is only logged, not rethrown, so referencesRemoved returns normally
                // while the file may remain on disk.
                log.error("Error deleting file with all references "
                          + "removed: " + file.getAbsolutePath(), e);
            }
        }
    }
}
