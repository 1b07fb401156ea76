/*
 * Keeps per-hash reference counts on disk. Hashes that share their first four characters are
 * grouped into one "references" file, two directory levels below the base directory. Each file is
 * a sequence of records, each holding the UTF-8 bytes of a hash value followed by a four-byte
 * count, and lookups scan these records in order. A read-write lock per four-character prefix lets
 * reads run in parallel while adjustments to the same file are exclusive. When an adjustment
 * leaves a count at zero or below, the hash is queued and a daemon thread passes it to each
 * registered listener.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.util.ReferenceCounter;
import com.torrotix.vfs.util.ReferenceListener;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HashReferenceCounter
implements ReferenceCounter<Hash> {
    
    private final File baseDir;
    
    /**
     * Holds one lock per four-character prefix, which matches one references file each.
     */
    private final ConcurrentMap<String,ReentrantReadWriteLock> lockMap;
    
    private final Set<ReferenceListener> listeners;
    
    /**
     * Created from an empty list, so its capacity is effectively unbounded.
     */
    private final LinkedBlockingQueue<Hash> eventQueue;
    
    private final Thread eventThread;
    
    
    public HashReferenceCounter(File baseDir) {
        super();
        
        lockMap = new ConcurrentHashMap<String,ReentrantReadWriteLock>();
        listeners = new CopyOnWriteArraySet<ReferenceListener>();
        eventQueue = new LinkedBlockingQueue<Hash>(new LinkedList<Hash>());
        
        this.baseDir = baseDir;
        FileUtils.assertDirectory(baseDir);
        
        // Loops without end, taking one removed hash at a time and calling each listener on it, so
        // listeners run on this thread and not on the thread that changed the count.
        eventThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    Hash removed;
                    try {
                        removed = eventQueue.take();
                    }
                    catch (InterruptedException e) {
                        // An interrupt ends the loop by throwing, which stops this thread and any
                        // further notifications.
                        throw new RuntimeException("HashReferenceCounter listener thread interrupted.");
                    }
                    
                    for (ReferenceListener l : listeners) {
                        l.referencesRemoved(removed);
                    }
                }
            }
        });
        // Daemon, so this endless loop does not keep the JVM running.
        eventThread.setDaemon(true);
        eventThread.start();
    }
    
    /**
     * {@inheritDoc}
     */
    public void addReferenceListener(ReferenceListener listener) {
        listeners.add(listener);
    }
    
    /**
     * {@inheritDoc}
     */
    public void decrement(Hash target) {
        adjust(target, -1);
    }
    
    /**
     * {@inheritDoc}
     */
    public void decrement(Hash... targets) {
        for (Hash target : targets) {
            adjust(target, -1);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public int get(Hash target) {
        int result = 0;
        
        ReentrantReadWriteLock lock = getLock(target);
        lock.readLock().lock();
        try {
            File file = getFileForHash(target);
            FileUtils.assertDirectory(file.getParentFile());
            
            byte[] hashBytes = target.getValue().getBytes("UTF-8");
            byte[] tempBytes = new byte[hashBytes.length];
            boolean complete = false;
            // Opening read-only throws FileNotFoundException when nothing has been written for
            // this prefix, and the count then stays zero.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                long tempCount;
                // Reads one record per pass; reaching the end of the file without a match raises
                // EOFException and leaves the result at zero.
                while (!complete) {
                    raf.readFully(tempBytes);
                    tempCount = raf.readInt();
                    if (Arrays.equals(hashBytes, tempBytes)) {
                        complete = true;
                        result = (int) tempCount;
                    }
                }
            }
            catch (EOFException e) {
                // continue with count set to zero
            }
            finally {
                raf.close();
            }
        }
        catch (FileNotFoundException e) {
            // reference count is zero
        }
        catch (IOException e) {
            throw new RuntimeException(
                "Error reading reference count for " + target, e);
        }
        finally {
            lock.readLock().unlock();
        }
        
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    public void increment(Hash target) {
        adjust(target, 1);
    }
    
    /**
     * {@inheritDoc}
     */
    public void increment(Hash... targets) {
        for (Hash target : targets) {
            adjust(target, 1);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void removeReferenceListener(ReferenceListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * {@inheritDoc}
     */
    public void update(Map<Hash,Integer> targets) {
        // Each entry is applied separately under its own lock, so the map as a whole is not
        // applied atomically.
        for (Map.Entry<Hash,Integer> entry : targets.entrySet()) {
            adjust(entry.getKey(), entry.getValue().intValue());
        }
    }
    
    
    /* Internal reference count logic */
    
    /**
     * Get the file holding the reference counts for a given hash.
     * The file is defined by the first 4 characters of the hash.
     */
    private File getFileForHash(Hash key) {
        String dir1 = key.getValue().substring(0, 2);
        String dir2 = key.getValue().substring(2, 4);
        String targetPath = dir1 + File.separator + dir2 + File.separator + "references";
        return new File(baseDir, targetPath);
    }
    
    private String getKeyForHash(Hash hash) {
        return hash.getValue().substring(0, 4);
    }
    
    private ReentrantReadWriteLock getLock(Hash hash) {
        String key = getKeyForHash(hash);
        
        // putIfAbsent keeps the first lock stored for a key, and the following get hands that same
        // instance to every thread; a lock created here that lost the race is discarded.
        lockMap.putIfAbsent(key, new ReentrantReadWriteLock());
        return lockMap.get(key);
    }
    
    /*
     * Do the read/write to update a reference count.
     * This holds the write lock for the hash's reference file.
     */
    private void adjust(Hash key, int by) {
        // The write lock covers the whole read-modify-write, so adjustments to hashes with the
        // same prefix cannot interleave.
        ReentrantReadWriteLock lock = getLock(key);
        lock.writeLock().lock();
        try {
            File file = getFileForHash(key);
            FileUtils.assertDirectory(file.getParentFile());
            
            adjust(file, key, by);
        }
        catch (IOException e) {
            throw new RuntimeException(
                "Error adjusting reference count for " + key + " by " + by, e);
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    private void adjust(File file, Hash key, int by)
    throws IOException {
        byte[] hashBytes = key.getValue().getBytes("UTF-8");
        byte[] tempBytes = new byte[hashBytes.length];
        boolean complete = false;
        // Mode "rw" creates the file if it is absent, so a first adjustment reads an empty file
        // and goes straight to the append below.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            long offset;
            int count;
            while (!complete) {
                // read the next hash
                raf.readFully(tempBytes);
                
                // get the file position
                offset = raf.getFilePointer();
                
                // read the count and check if this is a match
                count = raf.readInt();
                // Example: a stored count of 1 adjusted by -1 is rewritten as 0 at the offset just
                // after the hash bytes, and the hash is queued for listeners.
                if (Arrays.equals(hashBytes, tempBytes)) {
                    complete = true;
                    count += by;
                    raf.seek(offset);
                    raf.writeInt(count);
                    // The record stays in the file even at zero, so later increments reuse it.
                    if (count <= 0) {
                        notifyListeners(key);
                    }
                }
            }
        }
        catch (EOFException e) {
            // add the new entry at the end
            raf.write(hashBytes);
            // A hash not yet in the file is appended with the adjustment itself as its count, so
            // incrementing an unknown hash stores 1.
            raf.writeInt(by);
        }
        finally {
            raf.close();
        }
    }
    
    private void notifyListeners(Hash hash) {
        // add does not block on this unbounded queue; the hash is queued while the write lock is
        // still held, but listeners see it later on the event thread.
        eventQueue.add(hash);
    }
    
}
