package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

/**
 * Implementation of the FileStorageAlgorithm which places all files directly
 * in the base directory using the file hash as the name of the file.
 *
 */
public class FlatFileStorageAlgorithm implements FileStorageAlgorithm {

    /**
     * The implementation of the FileStorageAlgorithm interface.
     * @param hash to use for storage.
     * @return string of the path within the base directory.
     */
    public String getPath(Hash hash) {
        return hash.getValue();
    }
}
