package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class FileStoreTransaction {
    private final FileStore fileStore;
    private final StagingDirectory stagingDirectory;
    
    private final List<Hash> hashesStored = new LinkedList<Hash>();
    
    private boolean canceled = false;
    private boolean committed = false;
    
    private volatile boolean fileUploadFinished = false;
    private String fileUploadErrorMessage = null;
    private String fileUploadSuccessMessage = null;

    FileStoreTransaction(FileStore fileStore, StagingDirectory stagingDirectory) {
        this.fileStore = fileStore;
        this.stagingDirectory = stagingDirectory;
    }
    
    public StagingDirectory getStagingDirectory() {
        return stagingDirectory;
    }
    
    public synchronized void cancel() throws TransactionException {
        if (committed) {
            throw new TransactionException("Transaction has been committed. Call rollback instead.");
        }
        
        this.canceled = true;
        
        stagingDirectory.delete();
    }
    
    public synchronized void commit() throws TransactionException {
        if (committed) {
            throw new TransactionException("Transaction has been committed.");
        }
        if (canceled) {
            throw new TransactionException("Transaction has been canceled.");
        }
        
        synchronized (stagingDirectory) {
            try {
                for (String path : stagingDirectory.getStagedPaths()) {
                    File stagedFile = stagingDirectory.getStagedFile(path);
                    Hash hash = stagingDirectory.getHash(path);
                    File storeFile = fileStore.getFile(hash);
                    
                    if (!storeFile.exists()) {
                        try {
                            FileUtils.retryMoveFileWaiting(stagedFile, storeFile);
                            hashesStored.add(hash);
                        }
                        catch (IOException e) {
                            throw new TransactionException("Error moving file from " + stagedFile + " to " + storeFile);
                        }
                    }
                }
            }
            finally {
                stagingDirectory.delete();
            }
        }
        
        this.committed = true;
    }
    
    public synchronized void rollback() throws TransactionException {
        if (canceled) {
            throw new TransactionException("Transaction has been canceled.");
        }
        
        for (Hash hash : hashesStored) {
            fileStore.scheduleForDeletion(hash);
        }
        
        this.canceled = true;
        this.committed = false;
        
        stagingDirectory.delete();
    }
    
    public boolean isFileUploadFinished() {
        return fileUploadFinished;
    }
    
    public void setFileUploadFinished(boolean fileUploadFinished) {
        this.fileUploadFinished = fileUploadFinished;
    }
    
    public String getFileUploadErrorMessage() {
        return fileUploadErrorMessage;
    }
    
    public void setFileUploadErrorMessage(String fileUploadErrorMessage) {
        this.fileUploadErrorMessage = fileUploadErrorMessage;
    }
    
    public String getFileUploadSuccessMessage() {
        return fileUploadSuccessMessage;
    }
    
    public void setFileUploadSuccessMessage(String fileUploadSuccessMessage) {
        this.fileUploadSuccessMessage = fileUploadSuccessMessage;
    }
}
