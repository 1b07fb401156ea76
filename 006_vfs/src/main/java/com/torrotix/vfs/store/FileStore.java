package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileStore {
    
    private final FileStorageAlgorithm algorithm;
    private final File baseDirectory;
    private final StagingDirectoryFactory stagingDirFactory;
    
    public FileStore(FileStorageAlgorithm algorithm, File baseDirectory, StagingDirectoryFactory stagingDirFactory) {
        super();
        
        if (algorithm == null) {
            throw new IllegalArgumentException("FileStorageAlgorithm of FileStorage can not be null.");
        }
        
        if (baseDirectory == null) {
            throw new IllegalArgumentException("Base directory of FileStorage can not be null.");
        }
        
        Check.nonNull(stagingDirFactory, "StagingDirectoryFactory");
        
        this.algorithm = algorithm;
        this.baseDirectory = baseDirectory;
        this.stagingDirFactory = stagingDirFactory;
    }
    
    public FileStoreTransaction beginTransaction() throws TransactionException {
        try {
            StagingDirectory directory = stagingDirFactory.createStagingDirectory();
            return new FileStoreTransaction(this, directory);
        } 
        catch (IOException e) {
            throw new TransactionException("Unable to create a transaction: " + e.getMessage());
        }
    }
    
    public File getFile(Hash hash) {
        String path = algorithm.getPath(hash);
        File file = new File(baseDirectory, path);
        
        FileUtils.assertDirectory(file.getParentFile());
        
        return file;
    }
    
    public byte[] getFileBytes(Hash hash, long offset, int length) throws IOException {
        byte[] bytes = null;
        File file = getFile(hash);
        
        FileInputStream input = new FileInputStream(file);
        ByteArrayOutputStream output = null;
        try {
            long skipped = 0;
            while (skipped < offset && offset > 0) {
                skipped += input.skip(offset);
            }
            
            output = new ByteArrayOutputStream(length);
            
            bytes = FileUtils.retryCopyFilesWaiting(input, output, length);
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) { }
            }
            
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) { }
            }
        }
        
        return bytes;
    }
    
    public void scheduleForDeletion(Hash hash) {
        // Deletion is not implemented.
    }
    
    public File getBaseDirectory() {
        return baseDirectory;
    }
}
