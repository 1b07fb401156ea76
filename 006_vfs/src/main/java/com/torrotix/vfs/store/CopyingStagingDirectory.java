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
    private final Map<String, File> fileMap = new HashMap<String, File>();
    private final Map<String, Hash> hashMap = new HashMap<String, Hash>();
    private AtomicBoolean deleted = new AtomicBoolean(false);

    CopyingStagingDirectory(File directory) {
        this.directory = directory;
    }
    
    @Override
    public synchronized Hash stageFileContent(String path, InputStream input) throws IOException, NoSuchAlgorithmException {
        return stageFileContent(path, input, -1L);
    }
    
    @Override
    public synchronized Hash stageFileContent(String path, InputStream input, long length) throws IOException, NoSuchAlgorithmException {
        checkDeleted();
        
        File tempFile = new File(directory, UUID.randomUUID().toString());
        directory.mkdirs();
        
        File stageFile;
        Hash computedHash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Copy to a temporary file while computing the hash; a negative length means read to EOF
            if (length >= 0) {
                long bytesRemaining = IO.copyAndDigest(input, tempFile, length, new MessageDigest[] { digest });
                if (bytesRemaining > 0) {
                    throw new IOException("EOF before reading " + length + " bytes. " + bytesRemaining + " bytes not read.");
                }
            } else {
                IO.copyAndDigest(input, tempFile, new MessageDigest[] { digest });
            }
            computedHash = Hash.hashForMessageDigest(digest);
            stageFile = new File(directory, computedHash.getValue());
            
            IO.move(tempFile, stageFile);
        }
        finally {
            if (tempFile.exists()) {
                IO.delete(tempFile);
            }
        }
        
        fileMap.put(path, stageFile);
        hashMap.put(path, computedHash);
        
        return computedHash;
    }
    
    @Override
    public synchronized void stageFile(String path, Hash expectedHash, File file) 
            throws IOException, NoSuchAlgorithmException {
        checkDeleted();
        
        File stageFile = new File(directory, expectedHash.getValue());
        IO.copy(file, stageFile);
        
        Hash computedHash = Hash.hashForFile(stageFile, "SHA-256");
        
        if (!expectedHash.equals(computedHash)) {
            FileUtils.deleteFile(stageFile);
            throw new IllegalArgumentException("Computed hash '" + computedHash + "' of '" + file + "' " +
                    "does not match expected '" + expectedHash + "'.");
        }
        
        fileMap.put(path, stageFile);
        hashMap.put(path, computedHash);
    }
    
    @Override
    public synchronized void unstageFile(String path) {
        checkDeleted();
        
        File stageFile = fileMap.get(path);
        if (stageFile != null) {
            FileUtils.deleteFile(stageFile);
            
            fileMap.remove(path);
            hashMap.remove(path);
        }
    }
    
    @Override
    public synchronized String[] getStagedPaths() {
        checkDeleted();
        
        final String[] paths = fileMap.keySet().toArray(new String[0]);
        return paths;
    }
    
    @Override
    public synchronized File getStagedFile(String path) {
        checkDeleted();
        
        return fileMap.get(path);
    }
    
    @Override
    public synchronized Hash getHash(String path) {
        checkDeleted();
        Check.nonNull(path, "path");
        return hashMap.get(path);
    }
    
    @Override
    public synchronized void delete() {
        if (!deleted.getAndSet(true)) {
            try {
                FileUtils.retryDeleteFileWaiting(directory);
            }
            catch (IOException e) {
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
    
    @Override
    public File getBase() {
        return directory;
    }
}
