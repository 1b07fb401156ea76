package com.torrotix.vfs.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

public class UUIDReferenceCounter implements ReferenceCounter<UUID> {
    private final ConcurrentMap<UUID,Integer> countMap;
    private final Set<ReferenceListener> listeners;
    private final LinkedBlockingQueue<UUID> eventQueue;
    private final Thread eventThread = new Thread(new Runnable() {
        public void run() {
            UUID uuid = null;
            while (true) {
                try {
                    uuid = eventQueue.take();
                }
                catch (InterruptedException ie) {
                    throw new RuntimeException("UUIDReferenceCounter listener thread interrupted.");
                }
                for (ReferenceListener listener : listeners) {
                    listener.referencesRemoved(uuid);
                }
            }
        }
    });

    public UUIDReferenceCounter() {
        countMap = new ConcurrentHashMap<UUID,Integer>();
        listeners = new HashSet<ReferenceListener>();
        eventQueue = new LinkedBlockingQueue<UUID>(new LinkedList<UUID>());
        eventThread.setDaemon(true);
        eventThread.start();
    }

    public void addReferenceListener(ReferenceListener l) {
        listeners.add(l);
    }

    public void decrement(UUID r) {
        adjust(r, -1);
    }

    public void decrement(UUID... r) {
        for (UUID o : r) {
            adjust(o, -1);
        }
    }

    public int get(UUID r) {
        Integer count = countMap.get(r);
        if (count == null)
            return 0;
        else
            return count;
    }

    public void increment(UUID r) {
        adjust(r, 1);
    }

    public void increment(UUID... r) {
        for (UUID o : r) {
            adjust(o, 1);
        }
    }

    public void removeReferenceListener(ReferenceListener l) {
        listeners.remove(l);
    }

    public void update(Map<UUID,Integer> map) {
        for (Map.Entry<UUID,Integer> e : map.entrySet()) {
            adjust(e.getKey(), e.getValue());
        }
    }

    private void adjust(UUID r, int adj) {
        Integer oldVal = null;
        Integer newVal = null;

        for (boolean complete = false; !complete;) {
            countMap.putIfAbsent(r, 0);
            oldVal = countMap.get(r);
            newVal = oldVal == null ? adj : oldVal + adj;
            try {
                complete = countMap.replace(r, oldVal, newVal);
            }
            catch (NullPointerException e) {
                // entry removed concurrently; retry
            }
        }

        if (newVal <= 0) {
            countMap.remove(r);
            notifyListeners(r);
        }
    }

    private void notifyListeners(UUID r) {
        eventQueue.add(r);
    }

    public void stop() {
        eventThread.interrupt();
    }
}
