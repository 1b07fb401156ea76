package com.torrotix.vfs.client;

import com.torrotix.vfs.common.ClientPathEntry;

import java.io.File;

/**
 * A change set entry with the local file it is downloaded to.
 */
public class EntryFilePair {

    /**
     * Both references are stored as given, with no null check, and never change after
     * construction.
     */
    private final ClientPathEntry entry;
    private final File file;

    /**
     * @param entry The change set entry
     * @param file The local file for the entry
     */
    public EntryFilePair(ClientPathEntry entry, File file) {
        this.entry = entry;
        this.file = file;
    }

    /**
     * @return The change set entry
     */
    public ClientPathEntry getEntry() {
        return entry;
    }

    /**
     * @return The local file for the entry
     */
    public File getFile() {
        return file;
    }
}
