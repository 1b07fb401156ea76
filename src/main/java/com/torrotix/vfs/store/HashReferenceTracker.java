/*
 * Records on disk which change sets reference each content hash, and tells listeners when a hash
 * loses its last reference. All hashes whose values share their first four characters share one
 * file. That file holds lines of the form hash,repositoryId,changeSetHash and ends with an
 * unterminated trailer: a SHA-256 hash of every earlier byte, followed by two separators. Each
 * public read or write holds the read or write side of a lock keyed on those same four characters,
 * so each file has one lock. add and remove rewrite the file through a temporary file, validate
 * rechecks the trailer, and a daemon thread delivers the removal events that remove queues.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.logging.LogUtil;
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

import org.apache.log4j.Logger;

public class HashReferenceTracker {
    private static Logger log = Logger.getLogger(HashReferenceTracker.class);
    /**
     * Field separator within a reference line; a line that ends with it is the trailer, which is
     * how get and remove tell the trailer apart from entries.
     */
    private static String SEPARATOR = ",";

    private final File baseDir;
    /**
     * One lock per four-character key, created on first use by getLock and never removed, so the
     * map grows to at most one entry per distinct key.
     */
    private final ConcurrentMap<String, ReentrantReadWriteLock> lockMap
        = new ConcurrentHashMap<String, ReentrantReadWriteLock>();
    /**
     * Listeners are called from the event thread, not from the thread that called remove.
     */
    private final Set<ReferenceListener> listeners = new HashSet<ReferenceListener>();
    /**
     * Built from an empty list, so the queue is unbounded and notifyListeners never blocks while
     * remove holds a write lock.
     */
    private final LinkedBlockingQueue<Hash> eventQueue 
        = new LinkedBlockingQueue<Hash>(new LinkedList<Hash>());
    private final Thread eventThread;
    
    public HashReferenceTracker(File baseDir) {
        this.baseDir = baseDir;
        
        FileUtils.assertDirectory(baseDir);

        // Consumer loop: it blocks on the queue, then passes each hash to every listener in turn,
        // so notifications arrive in the order remove queued them.
        eventThread = new Thread(new Runnable() {
            public void run() {
                Hash hash;
                while (true) {
                    try {
                        hash = eventQueue.take();
                    } catch (InterruptedException e) {
                        // Interrupting the thread, as stop does, ends it by throwing here; hashes
                        // queued afterwards are never delivered.
                        throw new RuntimeException("HashReferenceCounter listener " 
                                + "thread interrupted.");
                    }
                    // Alert all listeners with the hash that no longer has any 
                    // references
                    for (ReferenceListener listener : listeners) {
                        // A listener that throws a runtime exception also ends the thread, and no
                        // later hash is delivered.
                        listener.referencesRemoved(hash);
                    }
                }
            }
        });
        // Daemon, so this thread does not keep the JVM alive; stop ends it sooner.
        eventThread.setDaemon(true);
        eventThread.start();
    }
    
    public void addReferenceListener(ReferenceListener listener) {
        listeners.add(listener);
    }
    
    public void removeReferenceListener(ReferenceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Gets the array of ChangeSetRefs for this hash.
     * @param hash
     * @return the change sets that reference this hash
     */
    public ChangeSetRef[] get(Hash hash) {
        
        List<ChangeSetRef> changeSetRefList = new ArrayList<ChangeSetRef>();

        // lock
        ReentrantReadWriteLock lock = getLock(hash);
        // Shared lock: readers of the same file run together, but never alongside add or remove on
        // any hash with the same four-character key.
        lock.readLock().lock();

        try {
            // determine the file
            File file = getFileForHash(hash);
            // No file means no references, and the result is an empty array.
            if (file.exists()) {
                String hashStr = hash.toString();
                LineNumberReader reader
                    = new LineNumberReader(new FileReader(file));

                try {
                    String line = reader.readLine();
                    while (line != null) {
                        // Matches lines by prefix of the hash string; the trailer is left out by
                        // the next check because it ends with the separator.
                        if (line.startsWith(hashStr)) {
                            if (!line.endsWith(SEPARATOR)) {
                                // Fields are hash, repository UUID and change-set hash; a
                                // malformed UUID or a short line throws, and that surfaces as the
                                // RuntimeException below.
                                String[] lineValues = line.split(SEPARATOR);
                                UUID repoId = UUID.fromString(lineValues[1]);
                                Hash changeSetHash = Hash.hashForString(lineValues[2]);
                                changeSetRefList.add(new ChangeSetRef(repoId, changeSetHash)); 
                            }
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
            // Any failure is rethrown unchecked with the hash in the message, and the finally
            // block still releases the read lock.
            throw new RuntimeException("Error reading references " +
                    "for " + hash, e);
        }
        finally {
            // unlock
            lock.readLock().unlock();
        }

        return changeSetRefList.toArray(new ChangeSetRef[changeSetRefList.size()]);
    }

    /**
     * Adds a reference for this hash.
     * @param hash
     * @param changeSet
     */
    public void add(Hash hash, ChangeSetRef changeSet) throws NoSuchAlgorithmException {
        LogUtil.logTrace(log, "Adding a reference to hash " + hash.getValue() +
                " for changeSet " + changeSet.getChangeSetHash().getValue());

        // lock
        ReentrantReadWriteLock lock = getLock(hash);
        // Exclusive lock for the whole read, copy and replace cycle, so no reader sees the swap
        // and two adds to the same file can't lose each other's lines.
        lock.writeLock().lock();
        
        try {
            // determine the file
            boolean fileExists = false;
            File file = getFileForHash(hash);
            if (!file.exists()) {
                FileUtils.assertDirectory(file.getParentFile());
            }
            else {
                fileExists = true;
            }
            
            // init digest
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            
            // temp file
            File tempFile = File.createTempFile("uc-storage", "references");
            // The temporary file is created in the system temporary directory rather than under
            // baseDir, and the finally block deletes it.
            try {
                // new output stream
                DigestOutputStream output = IO.digest(new FileOutputStream(tempFile), digest);
                
                // get writer
                PrintWriter writer = null;
                try {
                    // Only an existing file has entries and a trailer to carry over; a new file
                    // starts with just the new line and a trailer.
                    if (fileExists) {
                        
                        // get the old input stream
                        FileInputStream input = new FileInputStream(file);
                        try {
                            // copy the content (minus the ending)
                            String lineEnding = hash.toString() + SEPARATOR + SEPARATOR;
                            // Relies on the trailer being exactly this hash's string plus two
                            // separators in bytes. Example: a 500-byte file and a 70-byte hash
                            // string give a 72-byte ending, so 428 bytes are copied, covering
                            // every entry line with its line break.
                            long bytesToCopy = file.length()
                                    - lineEnding.getBytes("UTF-8").length;
                            // IO.copy returns the count it could not copy; a short file fails the
                            // rewrite instead of producing a truncated list.
                            long bytesNotCopied = IO.copy(input, output, bytesToCopy);
                            if (bytesNotCopied != 0) {
                                throw new IOException("Error re-writing the reference file. " +
                                        "Failed to copy " + bytesNotCopied + " bytes of the "
                                        + bytesToCopy);
                            }
                        }
                        finally {
                            input.close();
                        }
                    }
                    // Pushes the copied bytes out to tempFile so that the duplicate scan below can
                    // read them.
                    output.flush();
                    
                    // check to see if we already have this entry
                    String lineToAdd = hash.toString() + SEPARATOR
                        + changeSet.getRepositoryId()+ SEPARATOR
                        + changeSet.getChangeSetHash().toString();
                    // Exact-match scan of the copied entries.
                    boolean found = false;
                    LineNumberReader reader = new LineNumberReader(new FileReader(tempFile));
                    try {
                        String line = reader.readLine();
                        while (line != null) {
                            if (line.equals(lineToAdd)) {
                                found = true;
                            }
                            line = reader.readLine();
                        }
                    }
                    finally {
                        reader.close();
                    }
                    
                    // print
                    writer = new PrintWriter(output);
                    // The writer wraps the same digest stream, so the new line feeds the digest; a
                    // reference that is already present is not written again, but the trailer is
                    // still rebuilt.
                    if (!found) {
                        writer.println(lineToAdd);
                        // PrintWriter buffers, so this flush is what pushes the new line through
                        // the digest before the hash is taken.
                        writer.flush();
                    }
                    
                    // build the ending
                    Hash refFileHash = hashForDigest(digest);
                    // The trailer gets no line break, which keeps it as the final bytes that add
                    // and validate subtract by length.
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
                
                // The rebuilt file replaces the old one while the write lock is still held.
                IO.move(tempFile, file);
            }
            finally  {
                // clean up
                tempFile.delete();
            }
        }
        catch (IOException e) {
            // IO errors become unchecked; NoSuchAlgorithmException is declared and passes through,
            // and the lock is released in both cases.
            throw new RuntimeException("Error adding reference for " + hash, e);
        }
        finally {
            // unlock
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes a reference for this hash.
     * @param hash
     * @param changeSet
     * @return true if reference existed and was removed
     */
    public boolean remove(Hash hash, ChangeSetRef changeSet) 
    throws NoSuchAlgorithmException, NoReferencesOnRemovalException {
        
        boolean found = false;
        int refCount = 0;
        // build the entry
        String hashStr = hash.toString();
        // The exact text of the entry to drop, in the same line format add writes.
        String lineToRemove = hashStr + SEPARATOR
            + changeSet.getRepositoryId().toString()+ SEPARATOR
            + changeSet.getChangeSetHash().toString();
        
        // lock
        ReentrantReadWriteLock lock = getLock(hash);
        lock.writeLock().lock();
        try {
            // determine file name
            File file = getFileForHash(hash);
            // With no file there is nothing to remove: the call is logged and returns false
            // without notifying anyone.
            if (!file.exists()) {
                log.error("Can't remove a reference to " + hash +" when it has no references.");
                return false;
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            
            // temp file
            File tempFile = File.createTempFile("uc-storage", "references");
            try {
                // new output stream
                PrintStream printer = new PrintStream(
                        IO.digest(new FileOutputStream(tempFile), digest));
                try {
                    // get prior references
                    LineNumberReader reader 
                        = new LineNumberReader(new FileReader(file));
                    try {
                        String line = reader.readLine();
                        while (line != null) {
                            // Skips the old trailer; a new one is written only if something was
                            // removed.
                            if (!line.endsWith(SEPARATOR)) {
                                // Every line equal to the entry is dropped, so duplicate entries
                                // go together.
                                if (line.equals(lineToRemove)) {
                                    found = true;
                                } 
                                else {
                                    // count the number of references to this hash
                                    String[] lineValues = line.split(SEPARATOR);
                                    // Counts surviving entries for this exact hash; entries of
                                    // other hashes sharing the file are copied but not counted.
                                    if (hashStr.equals(lineValues[0])) {
                                        refCount++;
                                    }
                                    // Each println passes straight through to the digest stream,
                                    // so the digest taken below covers all kept lines.
                                    printer.println(line);
                                }
                            }
                            line = reader.readLine();
                        }
                    }
                    finally {
                        reader.close();
                    }
                    // Example: a file holds entries A and B for this hash and C for another.
                    // Removing A keeps B and C with refCount 1, and nothing is queued. Removing B
                    // afterwards leaves C with refCount 0, so the hash is queued.
                    if (found) {
                        // write the last entry
                        Hash refFileHash = hashForDigest(digest);
                        printer.print(refFileHash);
                        printer.print(SEPARATOR);
                        printer.print(SEPARATOR);
                    }
                }
                finally {
                    printer.close();
                }
                // When nothing matched, the original file stays untouched and the temporary copy
                // is only deleted.
                if (found) {
                    // if references were removed, replace the old ref file
                    IO.move(tempFile, file);
                    // if no references remain, notify the listeners
                    if (refCount==0) {
                        // The hash is only queued; listeners run on the event thread, so this call
                        // does not wait for them.
                        notifyListeners(hash);
                    }

                }
            }
            finally {
                // delete temp
                tempFile.delete();
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Error removing reference for " + hash, e);
        }
        finally {
            // unlock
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
        // A hash with no reference file counts as valid.
        boolean valid = true;
        
        // lock
        ReentrantReadWriteLock lock = getLock(hash);
        lock.readLock().lock();
        
        try {
            // get reference file
            File file = getFileForHash(hash);
            if (file.exists()) {
                // get digest
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                
                // get the number of bytes to read
                String lineEnding = hash.toString() + SEPARATOR + SEPARATOR;
                // Same length arithmetic as in add: every byte before the expected trailer.
                long bytesToCopy = file.length() - lineEnding.getBytes("UTF-8").length;
                
                // open file
                FileInputStream input = new FileInputStream(file);
                try {
                    // read in the correct number bytes to the end of the line
                    long bytesNotRead = IO.copyAndDigest(input, IO.NULL, bytesToCopy,
                            new MessageDigest[] { digest } );
                    // IO.NULL discards the copy, which serves only to feed the digest; a short
                    // read throws, and the caller gets an exception rather than false.
                    if (bytesNotRead > 0) {
                        throw new IOException("Reference file not read correctly to validate.");
                    }
                    
                    // compute the hash
                    Hash computedHash = hashForDigest(digest);
                    
                    // get the hash written to the file
                    String lastLine = IO.readText(input);
                    // What remains after the counted bytes is the trailer, and its first field is
                    // the stored hash.
                    String[] lineValues = lastLine.split(SEPARATOR);
                    Hash writtenHash = Hash.hashForString(lineValues[0]);
                    
                    // compare
                    valid = computedHash.equals(writtenHash);
                }
                finally {
                    input.close();
                }
            }
        }
        catch (Exception e) {
            // Read or parse failures are thrown unchecked instead of being reported as false.
            throw new RuntimeException("Error reading references " +
                    "for " + hash, e);
        }
        finally {
            // unlock
            lock.readLock().unlock();
        }
        
        return valid;
    }

    /**
     * Example: a value starting with ab12 maps to baseDir/ab/12/references; a value shorter than
     * four characters throws StringIndexOutOfBoundsException.
     */
    File getFileForHash(Hash hash) {
        String firstDir = hash.getValue().substring(0, 2);
        String secondDir = hash.getValue().substring(2, 4);
        String path = firstDir + File.separator + secondDir + File.separator 
            + "references";
        
        return new File(baseDir, path);
    }
    
    /**
     * Uses the same four characters as the file path, so each lock matches one file.
     */
    private String getKeyForHash(Hash hash) {
        return hash.getValue().substring(0, 4);
    }
    
    private ReentrantReadWriteLock getLock(Hash hash) {
        String key = getKeyForHash(hash);
        // putIfAbsent followed by get gives racing callers the same lock instance even when each
        // built one.
        lockMap.putIfAbsent(key, new ReentrantReadWriteLock());
        return lockMap.get(key);
    }
    
    private void notifyListeners(Hash hash) {
        // Notify all listener that this hash no longer has any references
        eventQueue.add(hash);
    }
    
    /**
     * digest() returns the hash and resets the digest; the result is a hex Hash named after the
     * digest's algorithm.
     */
    private Hash hashForDigest(MessageDigest digest) {
        EncodingUtil util = new EncodingUtil();
        return new Hash(digest.getAlgorithm(), 
                util.encode(Encoding.Hex, digest.digest()), Encoding.Hex);
    }
    
    public void stop() {
        // Only interrupts the event thread; hashes still queued may go undelivered.
        eventThread.interrupt();
    }
}
