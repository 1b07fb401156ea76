/*
 * Stages content in a private directory under file names equal to the SHA-256 hash of that
 * content, and maps each caller path to its staged file and hash. Content arrives either as a
 * stream, hashed while it is copied, or as an existing file whose copy must match a given hash.
 * Because files are named by hash, several paths can share one staged file. After delete, every
 * method that calls checkDeleted throws IllegalStateException.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class CopyingStagingDirectory implements StagingDirectory {
	
	private static final Logger log = Logger.getLogger(CopyingStagingDirectory.class);
	
	private final File directory;
	
	private final Map<String,File> fileMap;
	
	private final Map<String,Hash> hashMap;
	
	/**
	 * Set once by delete and checked at the start of each staging and lookup method.
	 */
	private AtomicBoolean deleted;
	
	
	CopyingStagingDirectory(File directory) {
		this.fileMap = new HashMap<String,File>();
		this.hashMap = new HashMap<String,Hash>();
		this.directory = directory;
		this.deleted = new AtomicBoolean(false);
	}
	
	public synchronized Hash stageFileContent(String path, InputStream input) throws IOException, NoSuchAlgorithmException {
	    // A negative length tells the three-argument form to copy until the end of the stream.
	    return stageFileContent(path, input, -1);
	}
	
    public synchronized Hash stageFileContent(String path, InputStream input, long length) throws IOException, NoSuchAlgorithmException {
	    checkDeleted();
	    
	    Hash computedHash;
	    File stageFile;
	    
	    // Content is written under a random name first, so a file named by a hash appears only
	    // once its content is complete.
	    File tempFile = new File(directory, UUID.randomUUID().toString());
	    directory.mkdirs();
	    
	    try {
    	    // create the temp file
    	    // copy and digest the contents into the temp file
    	    // get the hash
    	    // move the temp into the correct location relative to the working dir
    	    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    	    if (length >= 0) {
        	    long remaining = IO.copyAndDigest(input, tempFile, length, digest);
        	    // A positive remainder means the stream ended early: for length 10 with only 7
        	    // bytes available, 3 remain and the call fails before anything is recorded.
        	    if (remaining > 0) {
        	        throw new IOException("EOF before reading " +
        	            length + " bytes. " + remaining + " bytes not read.");
        	    }
    	    }
    	    else {
    	        IO.copyAndDigest(input, tempFile, digest);
    	    }
    	    
    	    computedHash = Hash.hashForMessageDigest(digest);
            // Identical content from two different paths maps to the same staged file name.
            stageFile = new File(directory, computedHash.getValue());
    	    IO.move(tempFile, stageFile);
	    }
	    finally {
	        // Removes any leftover temporary copy when an earlier step threw; the exception then
	        // also skips the map updates below.
	        if (tempFile.exists()) {
	            IO.delete(tempFile);
	        }
	    }
	    
	    fileMap.put(path, stageFile);
	    hashMap.put(path, computedHash);
	    
	    return computedHash;
	}
	
	public synchronized void stageFile(String path, Hash expectedHash, File file) throws IOException, NoSuchAlgorithmException {
	    checkDeleted();
	    
	    File stageFile;
	    
        // copy the file into the staging directory, verify the hash of the copy
        // and move it under its expected hash
	    stageFile = new File(directory, expectedHash.getValue());
        File tempFile = new File(directory, UUID.randomUUID().toString());
        IO.copy(file, tempFile);
        // The copy is hashed rather than the source, so the verified bytes are exactly the ones
        // moved into place.
        Hash computedHash = Hash.hashForFile(tempFile, "SHA-256");
        
        // On a mismatch the copy is removed and nothing is recorded for the path.
        if (!expectedHash.equals(computedHash)) {
            FileUtils.deleteFile(tempFile);
            throw new IllegalArgumentException("Computed hash '" + computedHash + "' of '" + file +
                "' does not match expected '" + expectedHash + "'.");
        }
        IO.move(tempFile, stageFile);
        
        fileMap.put(path, stageFile);
        hashMap.put(path, computedHash);
	}
	
	public synchronized void unstageFile(String path) {
	    checkDeleted();
	    
	    File stageFile = fileMap.get(path);
	    if (stageFile != null) {
	        fileMap.remove(path);
	        hashMap.remove(path);
	        // another path may be staged with the same content
	        if (!fileMap.containsValue(stageFile)) {
	            FileUtils.deleteFile(stageFile);
	        }
	    }
	}
	
	public synchronized String[] getStagedPaths() {
	    checkDeleted();
	    
	    // Returns a new array, so callers may unstage paths while iterating over it.
	    return fileMap.keySet().toArray(new String[0]);
	}
	
	public synchronized File getStagedFile(String path) {
	    checkDeleted();
	    
	    return fileMap.get(path);
	}
	
	public synchronized Hash getHash(String path) {
	    checkDeleted();
	    
	    Check.nonNull(path, "path");
	    return hashMap.get(path);
	}
	
	public synchronized void delete() {
	    // getAndSet lets only the first call remove the directory; later calls do nothing.
	    if (!deleted.getAndSet(true)) {
    	    try {
                FileUtils.retryDeleteFileWaiting(directory, 5000);
            }
            catch (IOException e) {
                // A failed removal is only logged; the instance still counts as deleted and
                // rejects further use.
                log.warn("Unable to delete working directory '" + directory + "'.");
                if (log.isDebugEnabled()) {
                    log.debug("STACKTRACE: " + e, e);
                }
	        }
	    }
	}
	
	private void checkDeleted() {
	    if (deleted.get()) {
	        throw new IllegalStateException("Staging directory already deleted.");
	    }
	}
	
	/**
	 * This method does not call checkDeleted, so it still returns the directory after delete.
	 */
	public File getBase() {
	    return directory;
	}
}
