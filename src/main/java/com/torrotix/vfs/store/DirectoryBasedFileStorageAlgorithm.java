/*
 * Places content two directory levels deep, using the first four characters of the hash value. For
 * example, a value starting "3f9a" is stored under 3f/9a/ followed by the full value.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;

public class DirectoryBasedFileStorageAlgorithm implements FileStorageAlgorithm {
    
    /**
     * Create a new DirectoryBasedFileStorageAlgorithm.
     */
    public DirectoryBasedFileStorageAlgorithm() {
        super();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getPath(Hash hash) {
        String first = hash.getValue().substring(0, 2);
        String second = hash.getValue().substring(2, 4);
        return first + File.separator + second + File.separator + hash.getValue();
    }
}
