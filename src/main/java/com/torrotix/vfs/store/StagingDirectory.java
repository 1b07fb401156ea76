/*
 * Declares a path-keyed staging area. Content is staged from a stream, optionally with its length,
 * or as an existing file with a given hash. Staged paths can be unstaged, listed and looked up for
 * their file and Hash.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public interface StagingDirectory {
    Hash stageFileContent(String path, InputStream fileContent)
        throws IOException, NoSuchAlgorithmException;
    
    Hash stageFileContent(String path, InputStream fileContent, long length)
        throws IOException, NoSuchAlgorithmException;
    
    void stageFile(String path, Hash hash, File file) throws IOException, NoSuchAlgorithmException;
    
    void unstageFile(String path);
    
    String[] getStagedPaths();

    File getStagedFile(String path);
    
    Hash getHash(String path);
    
    /**
     * @return the directory that holds the staged files
     */
    File getBase();
    
    void delete();
}
