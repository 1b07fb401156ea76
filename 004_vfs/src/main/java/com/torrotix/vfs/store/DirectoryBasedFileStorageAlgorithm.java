package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;

/**
 * Implementation of the FileStorageAlgorithm which creates two levels of
 * subdirectories named after the first and second character pairs of the
 * file hash.
 */
public class DirectoryBasedFileStorageAlgorithm 
        implements FileStorageAlgorithm {

    /**
     * The implementation of the FileStorageAlgorithm interface.
     * @param hash to use for storage.
     * @return string of the path within the base directory.
     */
    public String getPath(Hash hash) {
        String firstDir = hash.getValue().substring(0, 2);
        String secondDir = hash.getValue().substring(2, 4);
        
        String path = firstDir + File.separator + secondDir + File.separator 
                + hash.getValue();
        return path;
    }
}
