package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Objects of this class represent transactions on a FileStore. Files are staged to a
 * staging directory and moved into the store when the transaction is committed.
 */
public class FileStoreTransaction {
    
    private final FileStore fileStore;
	
    private final StagingDirectory stagingDirectory;
	
	/**
	 * Hashes that commit actually moved into the store. Rollback schedules only these, not content
	 * that was already there.
	 */
	private final List<Hash> hashesStored;
	
	private boolean canceled;
	
	private boolean committed;
	
	/**
	 * Upload status is independent of the commit and cancel state. The volatile flag lets another
	 * thread poll it without locking.
	 */
	private volatile boolean fileUploadFinished;
	private String fileUploadErrorMessage;
	private String fileUploadSuccessMessage;
	
	FileStoreTransaction(FileStore fileStore, StagingDirectory stagingDir) {
	    this.hashesStored = new LinkedList<Hash>();
	    this.fileStore = fileStore;
	    this.stagingDirectory = stagingDir;
	    this.canceled = false;
	    this.committed = false;
	    fileUploadFinished = false;
        fileUploadErrorMessage = null;
        fileUploadSuccessMessage = null;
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
            throw new TransactionException("Transaction has been committed. Call rollback instead.");
        }
        // Allowed any number of times before commit.
        this.canceled = true;
        this.stagingDirectory.delete();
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
	    
	    // Staging-directory implementations whose methods synchronize on themselves, such as
	    // CopyingStagingDirectory, cannot stage or unstage while this loop runs.
	    synchronized (stagingDirectory) {
	        try {
    	        String[] paths = stagingDirectory.getStagedPaths();
    	    	for (String path : paths) {
    	    	    File file = stagingDirectory.getStagedFile(path);
    	    	    Hash hash = stagingDirectory.getHash(path);
    	    	    File dest = fileStore.getFile(hash);
    	    	    
    	    	    // The store is content-addressed, so an existing destination already holds
    	    	    // these bytes. The staged copy is skipped and not recorded in hashesStored.
    	    	    if (!dest.exists()) {
    	        	    try {
    	        			FileUtils.moveFileRetryingDelete(file, dest, 5000);
    	        			this.hashesStored.add(hash);
    	        	    }
    	        	    catch (IOException e) {
    	        	        // A failed move aborts the loop. Files already moved stay in the
    	        	        // store, the staging directory is still deleted, and committed stays
    	        	        // false.
    	        	        throw new TransactionException("Error moving file from " +
    	        	        	file + " to " + dest);
    	        	    }
    	    	    }
    	    	}
	        }
	    	finally {
	    	    stagingDirectory.delete();
	    	}
	    }
	    // Only reached when every move succeeded.
	    committed = true;
	}
	
	/**
	 * Rollback the transaction, scheduling the files stored by a call to commit for deletion.
	 * 
	 * @throws TransactionException if the transaction has been cancelled.
	 */
	public synchronized void rollback() throws TransactionException {
	    // Rollback is also allowed before a commit, when hashesStored is empty. It sets canceled,
	    // so a second rollback or a later commit throws.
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
	
	public void setFileUploadFinished(boolean finished) {
		this.fileUploadFinished = finished;
	}
	
	public String getFileUploadErrorMessage() {
		return fileUploadErrorMessage;
	}
	
	public void setFileUploadErrorMessage(String message) {
		this.fileUploadErrorMessage = message;
	}
	
	public String getFileUploadSuccessMessage() {
		return fileUploadSuccessMessage;
	}
	
	public void setFileUploadSuccessMessage(String message) {
		this.fileUploadSuccessMessage = message;
	}
}
