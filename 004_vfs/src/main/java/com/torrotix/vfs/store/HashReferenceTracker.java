package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.ChangeSetRef;
import com.torrotix.vfs.common.Encoding;
import com.torrotix.vfs.common.EncodingUtil;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.util.ReferenceListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HashReferenceTracker {
    private static String SEPARATOR = ",";
    
    private final File baseDir;
    private final ConcurrentMap<String, ReentrantReadWriteLock> lockMap;
    
    private final Set<ReferenceListener> listeners;
    private final LinkedBlockingQueue<Hash> eventQueue;
    private final Thread eventThread;
    
    public HashReferenceTracker(File pBaseDir) {
        lockMap = new ConcurrentHashMap<String, ReentrantReadWriteLock>();
        baseDir = pBaseDir;
        FileUtils.assertDirectory(baseDir);
        
        listeners = new HashSet<ReferenceListener>();
        eventQueue = new LinkedBlockingQueue<Hash>(new LinkedList<Hash>());
        
        eventThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    
                    Hash hash;
                    try {
                        hash = eventQueue.take();
                    }
                    catch (InterruptedException e) {
                        throw new RuntimeException("HashReferenceCounter listener thread interrupted.");
                    }
                    
                    for (ReferenceListener listener : listeners) {
                        listener.referencesRemoved(hash);
                    }
                }
            }
        });
        eventThread.setDaemon(true);
        eventThread.start();
    }
    
    public void addReferenceListener(ReferenceListener listener) {
        listeners.add(listener);
    }
    
    public void removeReferenceListener(ReferenceListener listener) {
        listeners.remove(listener);
    }
    
    public ChangeSetRef[] get(Hash hash) {
        final List<ChangeSetRef> changeSetRefList = new ArrayList<ChangeSetRef>();
        ReentrantReadWriteLock lock = getLock(hash);
        lock.readLock().lock();
        try {
            File file = getFileForHash(hash);
            if (file.exists()) {
                String hashStr = hash.toString();
                
                LineNumberReader reader = new LineNumberReader(new FileReader(file));
                try {
                    String line = reader.readLine();
                    while (line != null) {
                        if (line.startsWith(hashStr) && !line.endsWith(SEPARATOR)) {
                            String[] lineValues = line.split(SEPARATOR);
                            
                            UUID repoId = UUID.fromString(lineValues[1]);
                            Hash changeSetHash = Hash.hashForString(lineValues[2]);
                            changeSetRefList.add(new ChangeSetRef(repoId, changeSetHash));
                        }
                        line = reader.readLine();
                    }
                }
                finally {
                    reader.close();
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Error reading references for " + hash, e);
        }
        finally {
            lock.readLock().unlock();
        }
        return changeSetRefList.toArray(
            new ChangeSetRef[changeSetRefList.size()]);
    }
    
    public void add(Hash hash, ChangeSetRef changeSet) throws NoSuchAlgorithmException {
        ReentrantReadWriteLock lock = getLock(hash);
        lock.writeLock().lock();
        try {
            boolean fileExists = false;
            File file = getFileForHash(hash);
            if (!file.exists()) {
                FileUtils.assertDirectory(file.getParentFile());
            }
            else {
                fileExists = true;
            }
            
            // Calculate the hash at the same time as the file is being written.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            File tempFile = File.createTempFile("uc-storage", "references");
            try {
                DigestOutputStream output = IO.digest(new FileOutputStream(tempFile), digest);
                PrintWriter writer = null;
                try {
                    if (fileExists) {
                        // Add everything but the hash line to the temp file.
                        FileInputStream input = new FileInputStream(file);
                        try {
                            String lineEnding = 
                                hash.toString() + SEPARATOR
                                + SEPARATOR;
                            
                            long bytesToCopy = file.length() - lineEnding.getBytes("UTF-8").length;
                            long bytesNotCopied = IO.copy(input, output, bytesToCopy);
                            if (bytesNotCopied != 0) {
                                throw new IOException("Error re-writing the reference file. "
                                    + "Failed to copy " + bytesNotCopied + " bytes of the "
                                    + bytesToCopy);
                            }
                        }
                        finally {
                            input.close();
                        }
                    }
                    
                    output.flush();
                    writer = new PrintWriter(output);
                    
                    // Add the new reference to the end.
                    writer.print(hash.toString());
                    writer.print(SEPARATOR);
                    writer.print(changeSet.getRepositoryId());
                    writer.print(SEPARATOR);
                    writer.println(changeSet.getChangeSetHash().toString());
                    writer.flush();
                    
                    // Hash line to disk.
                    Hash refFileHash = hashForDigest(digest);
                    writer.print(refFileHash);
                    writer.print(SEPARATOR);
                    writer.print(SEPARATOR);
                    writer.flush();
                }
                finally {
                    if (writer != null) {
                        writer.close();
                    }
                    output.close();
                }
                
                IO.move(tempFile, file);
            }
            finally {
                tempFile.delete();
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Error adding reference for " + hash, e);
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Removes a changeset reference from the hash. If the hash->changeset
     * references goes to 0, a listener is notified.
     */
    public boolean remove(Hash hash, ChangeSetRef changeSet) throws NoSuchAlgorithmException, NoReferencesOnRemovalException {
        boolean found = false;
        int refCount = 0;
        int lineCount = 0;
        
        String hashStr = hash.toString();
        String lineToRemove = 
        	hashStr + SEPARATOR
            + changeSet.getRepositoryId().toString() + SEPARATOR
            + changeSet.getChangeSetHash().toString();
        
        ReentrantReadWriteLock lock = getLock(hash);
        lock.writeLock().lock();
        try {
            File file = getFileForHash(hash);
            if (!file.exists()) {
                notifyListeners(hash);
                throw new NoReferencesOnRemovalException(hash);
            }
            
            // Parse the reference file and exclude references that have been removed.
            // Calculate the hash at the same time as the file is being written.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            File tempFile = File.createTempFile("uc-storage", "references");
            try {
                PrintStream printer = new PrintStream(IO.digest(
                    new FileOutputStream(tempFile), digest));
                try {
                    LineNumberReader reader = new LineNumberReader(new FileReader(file));
                    try {
                        String line = reader.readLine();
                        while (line != null) {
                            if (!line.endsWith(SEPARATOR)) {
                                if (line.equals(lineToRemove)) {
                                    found = true;
                                }
                                else {
                                    String[] lineValues = line.split(SEPARATOR);
                                    if (hashStr.equals(lineValues[0])) {
                                        refCount++;
                                    }
                                    lineCount++;
                                    
                                    printer.println(line);
                                }
                            }
                        
                            line = reader.readLine();
                        }
                    }
                    finally {
                        reader.close();
                    }
                    
                    if (found) {
                        Hash refFileHash = hashForDigest(digest);
                        printer.print(refFileHash);
                        printer.print(SEPARATOR);
                        printer.print(SEPARATOR);
                    }
                }
                finally {
                    printer.close();
                }
                
                if (found) {
                    IO.move(tempFile, file);
                }
                
                if (lineCount == 0 && file.exists()) {
                    IO.delete(file);
                }
                
                if (refCount == 0) {
                    notifyListeners(hash);
                }
            }
            finally {
                tempFile.delete();
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Error removing reference for " + hash, e);
        }
        finally {
            lock.writeLock().unlock();
        }
        
        return found;
    }
    
    /**
     * Validates the hash recorded in the reference file against the hash computed
     * from the references in the file.
     * 
     * @param hash Hash for a given payload.
     * @return true if the references can be trusted; false otherwise.
     */
    public boolean validate(Hash hash) {
        boolean valid = true;
        
        ReentrantReadWriteLock lock = getLock(hash);
        lock.readLock().lock();
        try {
            File file = getFileForHash(hash);
            if (file.exists()) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                
                String lineEnding = 
                    hash.toString() + SEPARATOR
                    + SEPARATOR;
                
                long bytesToCopy = file.length() - lineEnding.getBytes("UTF-8").length;
                FileInputStream input = new FileInputStream(file);
                try {
                    long bytesNotRead = IO.copyAndDigest(
                        input, IO.NULL, bytesToCopy, new MessageDigest[] {digest});
                    if (bytesNotRead > 0L) {
                        throw new IOException("Reference file not read correctly to validate.");
                    }
                    
                    Hash computedHash = hashForDigest(digest);
                    
                    String lastLine = IO.readText(input);
                    String[] lineValues = lastLine.split(SEPARATOR);
                    Hash writtenHash = Hash.hashForString(lineValues[0]);
                    
                    valid = computedHash.equals(writtenHash);
                }
                finally {
                    input.close();
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Error reading references for " + hash, e);
        }
        finally {
            lock.readLock().unlock();
        }
        
        return valid;
    }
    
    File getFileForHash(Hash hash) {
        String firstDir = hash.getValue().substring(0, 2);
        String secondDir = hash.getValue().substring(2, 4);
        String path = firstDir + File.separator + secondDir + File.separator + "references";
        
        return new File(baseDir, path);
    }
    
    private String getKeyForHash(Hash hash) {
        return hash.getValue().substring(0, 4);
    }
    
    private ReentrantReadWriteLock getLock(Hash hash) {
        String key = getKeyForHash(hash);
        lockMap.putIfAbsent(key, new ReentrantReadWriteLock());
        return lockMap.get(key);
    }
    
    private void notifyListeners(Hash hash) {
        eventQueue.add(hash);
    }
    
    private Hash hashForDigest(MessageDigest digest) {
        EncodingUtil util = new EncodingUtil();
        Hash hash = new Hash(digest.getAlgorithm(), util.encode(Encoding.Hex, digest.digest()), Encoding.Hex);
        return hash;
    }
    
    public void stop() {
        eventThread.interrupt();
    }
}
