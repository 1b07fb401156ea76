package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

/**
 * An internal representation of a PathEntry.
 * Used to extend Charset support beyond the
 * ClientPathEntry API.
 */
@SuppressWarnings("serial")
class InternalPathEntryData extends ClientPathEntry {

    /**
     * Create a new instance with the attributes given.
     *
     * @param path the path
     * @param type the file system object type
     * @param charset the character set.
     * @param contentHash contents identifier
     * @param length the length of the object
     * @param lastModified last modification timestamp
     * @param linkPath for symbolic links, the target of the link
     * @param permissionViews optional Unix permission view
     * @param additionalHashes optional secondary checksums for the object data
     * @param version the version of the entry
     */
    InternalPathEntryData(String path, FileType type, Charset charset, Hash contentHash,
            long length, Long lastModified, String linkPath, Set<?> permissionViews,
            List<Hash> additionalHashes, int version) {
        // The parent constructor takes every attribute except the charset, and Java requires this
        // call to come first, so the charset can only be attached afterwards.
        super(path, type, contentHash, length, lastModified, linkPath, permissionViews,
                additionalHashes, version);
        // No check is made here, so any charset the caller gives, including null, reaches
        // setCharset as is.
        this.setCharset(charset);
    }
}
