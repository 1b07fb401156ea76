/*
 * Stages files by path without copying them. stageFile keeps each file at its own location and
 * records it, with a SHA-256 hash of its content, under the same path key in two maps that
 * unstageFile updates together. Staging from a stream is refused. Once delete has been called,
 * staging, unstaging and every lookup except getBase throw IllegalStateException. Every method
 * that touches the maps is synchronized on the instance.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.util.Check;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * - throws UnsupportedOperation exception if stageFileContent(path, input) is called
 */
public class NonCopyingStagingDirectory implements StagingDirectory {
    private final static Logger log = Logger.getLogger(NonCopyingStagingDirectory.class);

    private final Map<String, File> fileMap;
    private final Map<String, Hash> hashMap;
    /**
     * Only ever set to true, never reset, so deletion cannot be undone.
     */
    private AtomicBoolean deleted;

    /**
     * Package-private; the factory in this package creates instances through it.
     */
    NonCopyingStagingDirectory() {
        fileMap = new HashMap<String, File>();
        hashMap = new HashMap<String, Hash>();
        deleted = new AtomicBoolean(false);
    }


    public synchronized Hash stageFileContent(String path, InputStream input)
    throws IOException, NoSuchAlgorithmException {
        // Delegates with a length of -1, so this overload also throws
        // UnsupportedOperationException.
        return stageFileContent(path, input, -1);
    }


    public synchronized Hash stageFileContent(String path, InputStream input, long length)
    throws IOException, NoSuchAlgorithmException {
        throw new UnsupportedOperationException("NonCopyingStagingDirectory only works with files from their original location. Streams are not supported.");
    }


    public synchronized void stageFile(String path, Hash expectedHash, File file)
    throws IOException, NoSuchAlgorithmException {
        checkDeleted();
        // The hash reflects the file's content at staging time; later edits to the file in place
        // do not update it.
        Hash computedHash = Hash.hashForFile(file, "SHA-256");
        // Staging the same path again replaces both the file and its hash.
        fileMap.put(path, file);
        hashMap.put(path, computedHash);
    }


    public synchronized void unstageFile(String path) {
        checkDeleted();
        File file = fileMap.get(path);
        // Unstaging a path that was never staged does nothing; both maps share the same keys, so
        // removing from both keeps them aligned.
        if (file != null) {
            fileMap.remove(path);
            hashMap.remove(path);
        }
    }
    
    public synchronized String[] getStagedPaths() {
        checkDeleted();
        // Returns a new array in HashMap order, which is unspecified; later staging does not
        // change it.
        return fileMap.keySet().toArray(new String[0]);
    }


    public synchronized File getStagedFile(String path) {
        checkDeleted();
        // Returns null for a path that is not staged.
        return fileMap.get(path);
    }
    
    
    public synchronized Hash getHash(String path) {
        checkDeleted();
        Check.nonNull(path, "path");
        return hashMap.get(path);
    }


    /**
     * @return <code>null</code>: the staged files stay where they are, there is no staging directory
     */
    public File getBase() {
        return null;
    }


    public synchronized void delete() {
        // Only sets the flag. The staged files stay in their original locations, and the maps are
        // not cleared.
        deleted.set(true);
    }
    
    
    private void checkDeleted() {
        if (deleted.get()) {
            throw new IllegalStateException("Staging directory already deleted.");
        }
    }
}
