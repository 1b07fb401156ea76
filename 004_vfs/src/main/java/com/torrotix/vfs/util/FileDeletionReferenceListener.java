package com.torrotix.vfs.util;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileDeletionReferenceListener implements ReferenceListener {
    private final static Logger log = Logger.getLogger(FileDeletionReferenceListener.class);

    private final FileStore fileStore;

    public FileDeletionReferenceListener(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    public void referencesRemoved(Object object) {
        if (object instanceof Hash) {
            Hash hash = (Hash) object;
            File file = fileStore.getFile(hash);
            try {
                if (file.exists()) {
                    IO.delete(file);
                }
            }
            catch (IOException e) {
                log.error("Error deleting file with all references removed: " + file.getAbsolutePath(), e);
            }
        }
    }
}
