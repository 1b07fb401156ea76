package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * FileStores are responsible for storing files on the disk and returning them based on a 
 * given Hash (contents).
 */
public class FileStore {
    
    private final FileStorageAlgorithm algorithm;
    
    private final File baseDirectory;
    
    private final StagingDirectoryFactory stagingDirFactory;
    
    
    /**
     * Create a new FileStore rooted at the given directory.
     * 
     * @param algorithm the algorithm to use to store files.
     * @param baseDirectory the directory relative to which files should be stored.
     * @param stagingDirFactory the StagingDirectoryFactory to use to create StagingDirectories
     * for Transactions, not null.
     * @throws IllegalArgumentException if any arguments are null.
     */
    public FileStore(FileStorageAlgorithm algorithm, File baseDirectory, StagingDirectoryFactory stagingDirFactory) {
        super();
        
        // All three arguments must be non-null. They are checked before any field is set.
        if (algorithm == null) {
            String message = "FileStorageAlgorithm of FileStorage can not be null.";
            throw new IllegalArgumentException(message);
        }
        if (baseDirectory == null) {
            String message = "Base directory of FileStorage can not be null.";
            throw new IllegalArgumentException(message);
        }
        
        Check.nonNull(stagingDirFactory, "StagingDirectoryFactory");
        
        this.algorithm = algorithm;
        this.baseDirectory = baseDirectory;
        this.stagingDirFactory = stagingDirFactory;
    }
    
    /**
     * Begin a transaction.
     * 
     * @return the new FileStoreTransaction object.
     * @throws TransactionException if a transaction can not be set up.
     */
    public FileStoreTransaction beginTransaction() throws TransactionException {
        try {
            // Each transaction gets its own staging directory. An IOException from the factory
            // becomes a TransactionException carrying only its message.
            StagingDirectory stageDir = stagingDirFactory.createStagingDirectory();
            return new FileStoreTransaction(this, stageDir);
        }
        catch (IOException e) {
            throw new TransactionException("Unable to create a transaction: " + e.getMessage());
        }
    }
	
	/**
	 * Get a file corresponding to the given hash.
	 * Note: this method may add directories to the file store
	 * but only directories that will be defined.
	 * So, extra empty directories may exist but it won't
	 * mean that an undefined directory structure exists.
	 * 
	 * @param hash the hash.
	 * @return the file.
	 */
	public File getFile(Hash hash) {
	    String path = algorithm.getPath(hash);
	    File file = new File(baseDirectory, path);
	    // The parent directories are created even when only looking a hash up, so lookups can
	    // leave empty directories behind.
	    FileUtils.assertDirectory(file.getParentFile());
	    return file;
	}
	
	/**
	 * Get the binary content of a file in the store.
	 * 
	 * @param hash the file to get.
	 * @param offset the starting byte location for the retrieved bytes.
	 * @param length the number of bytes to retrieve.
	 * @return the byte array.
	 * @throws IOException
	 */
	public byte[] getFileBytes(Hash hash, long offset, int length)
    throws IOException {
	    byte[] result = null;
	    File targetFile = getFile(hash);
	    FileInputStream fileStream = new FileInputStream(targetFile);
	    long skipOffset = 0;
	    
	    try {
	        // skip to the offset
	        while (skipOffset < offset && offset > 0) {
	            skipOffset += fileStream.skip(offset);
	        }
	        
	        // copy the remaining bytes
	        ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
	        IO.copy(fileStream, baos, length);
	        result = baos.toByteArray();
	    }
	    catch (IOException e) {
	        throw e;
	    }
	    finally {
	        // Close failures are ignored so they cannot replace the result or the read exception.
	        if (fileStream != null) {
	            try {
	                fileStream.close();
	            }
	            catch (Exception ex) {
	                // swallow
	            }
	        }
	    }
	    
	    return result;
	}
	
    /**
     * Schedules a file to be removed from this file store.
     * 
     * @param hash the hash of the file to schedule for removal.
     */
	public void scheduleForDeletion(Hash hash) {
	    //TODO schedule the given file for deletion
	}
	
	public File getBaseDirectory() {
        return baseDirectory;
    }
}
