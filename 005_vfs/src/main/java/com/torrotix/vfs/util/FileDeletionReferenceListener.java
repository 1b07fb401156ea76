package com.torrotix.vfs.util;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class implements a ReferenceListener that deletes the file associated 
 * with a particular Hash when references to that hash are removed.
 */
public class FileDeletionReferenceListener implements ReferenceListener {
    private static final Logger log = Logger.getLogger(FileDeletionReferenceListener.class);
    private final FileStore fileStore;
    
    public FileDeletionReferenceListener(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    public void referencesRemoved(Object object) {
        if (object instanceof Hash) {
            Hash hash = (Hash) object;
            File file = fileStore.getFile(hash);
            try {
                IO.delete(file);    
            } catch (IOException e) {
                log.error("Error deleting file with all references removed: " 
                        + file.getAbsolutePath(), e);
            }
        }
    }
}
