/*
 * Stores every piece of content directly in the base directory, using the hash value unchanged as
 * its relative path.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

public class FlatFileStorageAlgorithm implements FileStorageAlgorithm {
    
    /**
     * Create a new FlatFileStorageAlgorithm.
     */
    public FlatFileStorageAlgorithm() {
        super();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getPath(Hash hash) {
        return hash.getValue();
    }
}
