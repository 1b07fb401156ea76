package com.torrotix.vfs;

import com.torrotix.vfs.common.Encoding;

/**
 * Constants of the storage of files and metadata.
 */
public final class StorageConstants {

    /** The encoding of the hash values used to name stored files. */
    public static final Encoding DEFAULT_ENCODING = Encoding.Hex;

    /**
     * Holds only constants, so the private constructor prevents instances.
     */
    private StorageConstants() {
    }
}
