package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileStore {

    private final FileStorageAlgorithm algorithm;
    private final File baseDirectory;
    private final StagingDirectoryFactory stagingDirFactory;
    
    public FileStore(FileStorageAlgorithm algorithm, File baseDirectory,
            StagingDirectoryFactory stagingDirFactory) {
        if (algorithm == null) {
            throw new IllegalArgumentException(
                    "FileStorageAlgorithm of FileStorage can not be null.");
        }
        
        if (baseDirectory == null) {
            throw new IllegalArgumentException(
                    "Base directory of FileStorage can not be null.");
        }
        
        Check.nonNull(stagingDirFactory, "StagingDirectoryFactory");
        
        this.algorithm = algorithm;
        this.baseDirectory = baseDirectory;
        this.stagingDirFactory = stagingDirFactory;
    }
    
    /**
     * Creates a transaction for adding files to the file store.
     * @return a new transaction.
     * @throws TransactionException if an error starting the transaction.
     */
    public FileStoreTransaction beginTransaction() 
            throws TransactionException {
        try {
            StagingDirectory directory = stagingDirFactory
                    .createStagingDirectory();
            return new FileStoreTransaction(this, directory);
        }
        catch (IOException ex) {
            throw new TransactionException("Unable to create a transaction: " 
                    + ex.getMessage());
        }
    }
    
    /**
     * Calculates the full path within the backing store based on the provided
     * hash.
     * @param hash representing a file.
     * @return the path to the file contents.
     */
    public File getFile(Hash hash) {
        String path = algorithm.getPath(hash);
        File file = new File(baseDirectory, path);
        
        // create the directory structure for the file
        FileUtils.assertDirectory(file.getParentFile());
        
        return file;
    }
    
    /**
     * Retrieves the bytes of a stored file.
     * @param hash the file hash of the file you want the content for.
     * @param offset an offset to start the content at.
     * @param length the amount of bytes to read.
     * @return the byte array for the requested file.
     * @throws IOException if there was a read error.
     */
    public byte[] getFileBytes(Hash hash, long offset, int length) throws IOException {
    	byte[] bytes = null;
    	File file = getFile(hash);
    	
        FileInputStream input = new FileInputStream(file);
        
        try {
        	long total = 0;
        	
        	// skip the offset
        	while (total < offset && offset > 0) {
        		total += input.skip(offset);
        	}

	        ByteArrayOutputStream output = new ByteArrayOutputStream(length);
	        IO.copy(input, output, length);
	        bytes = output.toByteArray();
        }
        catch (IOException ex) {
        	throw ex;
        }
        finally {
        	if (input != null) {
        		try { input.close(); } catch (Exception ignore) {}
        	}
        }

        return bytes;
    }

    /**
     * Schedules a file to be removed from this file store.
     * 
     * @param hash the hash of the file to schedule for removal.
     */
    public void scheduleForDeletion(Hash hash) {
        // TODO implement this
    }
}
