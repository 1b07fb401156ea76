package com.torrotix.vfs.store;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class FileStoreTransaction {
    private final FileStore fileStore;
    private final StagingDirectory stagingDirectory;
    private final List<Hash> hashesStored;
    private boolean canceled;
    private boolean committed;

    FileStoreTransaction(FileStore fileStore, 
            StagingDirectory stagingDirectory) {
        this.hashesStored = new LinkedList<Hash>();
        this.fileStore = fileStore;
        this.stagingDirectory = stagingDirectory;
        this.canceled = false;
        this.committed = false;
    }
    
    public StagingDirectory getStagingDirectory() {
        return stagingDirectory;
    }
    
    /**
     * Cancels the transaction. Any content still in the staging directory is 
     * removed from the staging directory.  Any content that was already 
     * committed remain in the file store.  Use rollback if the transaction
     * has already been committed.
     * @throws TransactionException if the transaction was already committed.
     */
    public synchronized void cancel() throws TransactionException {
        if (committed) {
            throw new TransactionException("Transaction has been committed."
                    + " Call rollback instead.");
        }
        
        canceled = true;
        
        // delete the staging directory
        stagingDirectory.delete();
    }
    
    /**
     * Commits the changes to the file store. Any content still in the staging 
     * directory is moved into the file store and removed from the staging 
     * directory.  This method calls delete on the staging directory along 
     * with committing the changes.
     * @throws TransactionException if the transaction was already committed
     * or canceled.
     */
    public synchronized void commit() throws TransactionException {
        if (committed) {
            throw new TransactionException("Transaction has been committed.");
        }
        
        if (canceled) {
            throw new TransactionException("Transaction has been canceled.");
        }
        
        synchronized (stagingDirectory) {
            for (String path : stagingDirectory.getStagedPaths()) {
                File stagedFile = stagingDirectory.getStagedFile(path);
                Hash hash = stagingDirectory.getHash(path);
                File storeFile = fileStore.getFile(hash);
                
                if (!storeFile.exists()) {
                    try {
                        IO.move(stagedFile, storeFile);
                        hashesStored.add(hash);
                    }
                    catch (IOException ex) {
                        throw new TransactionException("Error moving file from "
                                + stagedFile + " to " + storeFile);
                    }
                }
            }
            
            stagingDirectory.delete();
        }
        
        committed = true;
    }
    
    /**
     * Rolls back the transaction. Any content committed to the file store will
     * be scheduled for removal.
     * @throws TransactionException if the transaction was previously canceled.
     */
    public synchronized void rollback() throws TransactionException {
        if (canceled) {
            throw new TransactionException("Transaction has been canceled.");
        }
        
        for (Hash hash : hashesStored) {
            fileStore.scheduleForDeletion(hash);
        }
        
        canceled = true;
        committed = false;
        
        // delete the staging directory
        stagingDirectory.delete();
    }
}
