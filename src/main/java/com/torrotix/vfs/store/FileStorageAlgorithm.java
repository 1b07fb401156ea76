package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

/**
 * FileStorageAlgorithms are used to map hashes to file paths relative to the base directory of a file store.
 */
public interface FileStorageAlgorithm {
    
    /**
     * Get the path to use to store content corresponding to a given hash, relative to the
     * base directory of the file store.
     * 
     * @param hash the hash corresponding to the contents.
     * @return the corresponding path as a String.
     */
    public String getPath(Hash hash);
}
