/*
 * Tracks a reference count per UUID in a concurrent map, where every increment, decrement and
 * update goes through adjust, which retries a conditional replace until it succeeds. When adjust
 * leaves a count at zero or below and can remove exactly that value, the UUID is queued. A daemon
 * thread started by the constructor takes queued UUIDs and calls each listener, so listeners run
 * off the caller's thread. stop interrupts that thread, ending delivery.
 */
package com.torrotix.vfs.util;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A class for keeping track of reference counts for UUIDs.  When zero
 * references exist for a given UUID, that UUID will get removed from the
 * map and any pre-registered listeners will be notified.
 * 
 */
public class UUIDReferenceCounter
implements ReferenceCounter<UUID> {
    private final ConcurrentMap<UUID, Integer> countMap = new ConcurrentHashMap<UUID, Integer>();
    private final Set<ReferenceListener> listeners = new CopyOnWriteArraySet<ReferenceListener>();

    /**
     * Built from an empty list, so the capacity is unbounded and add in notifyListeners does not
     * block the adjusting thread.
     */
    private final LinkedBlockingQueue<UUID> eventQueue =
        new LinkedBlockingQueue<UUID>(new LinkedList<UUID>());

    private final Thread eventThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for ( ;; ) {
                    UUID uuid = null;
                    try {
                        uuid = eventQueue.take();
                    }
                    catch (InterruptedException e) {
                        // Interrupt from stop ends the loop here, killing the thread; UUIDs still
                        // queued are never delivered.
                        throw new RuntimeException("UUIDReferenceCounter listener "
                                                       + "thread interrupted.");
                    }

                    // The copy-on-write set gives a snapshot, so listeners may be added or removed
                    // while one is being notified.
                    for (ReferenceListener listener : listeners) {
                        listener.referencesRemoved(uuid);
                    }
                }
            }
    });

    /**
     * Constructor. */
    public UUIDReferenceCounter() {
        // Daemon status keeps this endless loop from holding the JVM open.
        eventThread.setDaemon(true);
        eventThread.start();
    }

    @Override
    public void addReferenceListener(ReferenceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void decrement(UUID uuid) {
        adjust(uuid, -1);
    }
    @Override
    public void decrement(UUID... array) {
        for (UUID uuid : array) {
            adjust(uuid, -1);
        }
    }

    @Override
    public int get(UUID uuid) {
        Integer count = countMap.get(uuid);
        // Removed or never-seen UUIDs both read as zero.
        return (count == null) ? 0 : count;
    }

    @Override
    public void increment(UUID uuid) {
        adjust(uuid, 1);
    }
    @Override
    public void increment(UUID... array) {
        for (UUID uuid : array) {
            adjust(uuid, 1);
        }
    }

    @Override
    public void removeReferenceListener(ReferenceListener listener) {
        listeners.remove(listener);
    }
    @Override
    public void update(Map<UUID, Integer> countMap) {
        for (Map.Entry<UUID, Integer> entry : countMap.entrySet()) {
            adjust(entry.getKey(), entry.getValue());
        }
    }

    private void adjust(UUID uuid, int adjustment) {
        boolean complete = false;
        Integer oldVal = null;
        Integer newVal = null;

        while (!complete) {
            // If another thread removes the entry before get, oldVal is null, replace throws
            // NullPointerException, and the loop retries.
            countMap.putIfAbsent(uuid, 0);
            oldVal = countMap.get(uuid);
            newVal = (oldVal == null) ? adjustment : oldVal + adjustment;

            try {
                complete = countMap.replace(uuid, oldVal, newVal);
            }
            catch (NullPointerException e) {
                //  Do nothing; if this point is reached then the
                //  update failed (entry removed/whatever) and the
                //  update process needs to run again.
            }
        }

        // remove only the count set here: another thread may have changed it since
        if (newVal <= 0 && countMap.remove(uuid, newVal)) {
            // Example: a count of 1 decremented gives 0, so remove(uuid, 0) succeeds and one
            // notification is queued.
            notifyListeners(uuid);
        }
    }

    private void notifyListeners(UUID uuid) {
        eventQueue.add(uuid);
    }

    public void stop() {
        eventThread.interrupt();
    }
}
