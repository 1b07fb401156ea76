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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HashReferenceCounter implements ReferenceCounter<Hash> {
    private final File baseDir;
    private final ConcurrentMap<String, ReentrantReadWriteLock> lockMap;
    
    private final Set<ReferenceListener> listeners;
    private final LinkedBlockingQueue<Hash> eventQueue;
    private final Thread eventThread;
    
    public HashReferenceCounter(File pBaseDir) {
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
    
    /**
     * {@inheritDoc}
     */
    public void addReferenceListener(ReferenceListener listener) {
        listeners.add(listener);
    }
    
    /**
     * {@inheritDoc}
     */
    public void decrement(Hash hash) {
        adjust(hash, -1);
    }
    
    /**
     * {@inheritDoc}
     */
    public void decrement(Hash... hashes) {
        for (Hash hash : hashes) {
            adjust(hash, -1);
        }
    }
    
    public int get(Hash hash) {
        byte[] hashBytes;
        byte[] tempBytes;
        int count = 0;
        boolean complete = false;
        
        ReentrantReadWriteLock lock = getLock(hash);
        lock.readLock().lock();
        try {
            File file = getFileForHash(hash);
            FileUtils.assertDirectory(file.getParentFile());
            
            hashBytes = hash.getValue().getBytes("UTF-8");
            tempBytes = new byte[hashBytes.length];
            
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                while (!complete) {
                    raf.readFully(tempBytes);
                    long tempCount = raf.readInt();
                    
                    if (Arrays.equals(hashBytes, tempBytes)) {
                        complete = true;
                        count = (int) tempCount;
                    }
                }
            }
            catch (EOFException ignore) {
            }
            finally {
                raf.close();
            }
        }
        catch (FileNotFoundException ignore) {
        }
        catch (IOException e) {
            throw new RuntimeException("Error reading reference count for " + hash, e);
        }
        finally {
            lock.readLock().unlock();
        }
        
        return count;
    }
    
    /**
     * {@inheritDoc}
     */
    public void increment(Hash hash) {
        adjust(hash, 1);
    }
    
    /**
     * {@inheritDoc}
     */
    public void increment(Hash... hashes) {
        for (Hash hash : hashes) {
            adjust(hash, 1);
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
    public void update(Map<Hash, Integer> countMap) {
        for (Map.Entry<Hash, Integer> entry : countMap.entrySet()) {
            adjust(entry.getKey(), entry.getValue());
        }
    }
    
    private File getFileForHash(Hash hash) {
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
    
    private void adjust(Hash hash, int adjustment) {
        ReentrantReadWriteLock lock = getLock(hash);
        lock.writeLock().lock();
        try {
            File file = getFileForHash(hash);
            FileUtils.assertDirectory(file.getParentFile());
            
            adjust(file, hash, adjustment);
        }
        catch (IOException e) {
            throw new RuntimeException("Error adjusting reference count for " + hash +
                " by " + adjustment, e);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    private void adjust(File file, Hash hash, int adjustment) throws IOException {
        byte[] hashBytes = hash.getValue().getBytes("UTF-8");
        byte[] tempBytes = new byte[hashBytes.length];
        boolean complete = false;
        
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            while (!complete) {
                raf.readFully(tempBytes);
                long pointer = raf.getFilePointer();
                int count = raf.readInt();
                
                if (Arrays.equals(hashBytes, tempBytes)) {
                    complete = true;
                    int newCount = count + adjustment;
                    raf.seek(pointer);
                    raf.writeInt(newCount);
                    
                    if (newCount <= 0) {
                        notifyListeners(hash);
                    }
                }
            }
        }
        catch (EOFException e) {
            raf.write(hashBytes);
            raf.writeInt(adjustment);
        }
        finally {
            raf.close();
        }
    }
    
    private void notifyListeners(Hash hash) {
        eventQueue.add(hash);
    }
}
