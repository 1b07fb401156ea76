package com.torrotix.vfs.server.rest;

import com.torrotix.vfs.store.FileStoreTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Holds the open FileStore transactions of the staging directories by their ID.
 * Transactions not used since a given time can be expired: they are removed and
 * cancelled.
 */
public class ExpiringTransactionCache {

    private static final Logger log = Logger.getLogger(ExpiringTransactionCache.class);

    private final Map<UUID, CachedTransaction> transactions = new HashMap<UUID, CachedTransaction>();

    /**
     * @param id The ID of the transaction
     * @param transaction The transaction to hold
     */
    public synchronized void put(UUID id, FileStoreTransaction transaction) {
        // Any transaction already stored under the same ID is replaced without being cancelled.
        transactions.put(id, new CachedTransaction(transaction));
    }

    /**
     * @param id The ID of the transaction
     * @return The transaction, or null if there is none (or it has expired)
     */
    public synchronized FileStoreTransaction get(UUID id) {
        CachedTransaction cached = transactions.get(id);
        if (cached == null) {
            return null;
        }
        // Only get refreshes the last-used time; put sets the first one.
        cached.lastUsed = System.currentTimeMillis();
        return cached.transaction;
    }

    /**
     * @param id The ID of the transaction
     * @return The removed transaction, or null if there was none
     */
    public synchronized FileStoreTransaction remove(UUID id) {
        // Removing a transaction does not cancel it; the caller takes it over.
        CachedTransaction cached = transactions.remove(id);
        return cached == null ? null : cached.transaction;
    }

    /**
     * Remove and cancel the transactions last used before the given time.
     * @param time The time in milliseconds since the epoch
     */
    public void expireOlderThan(long time) {
        List<FileStoreTransaction> expired = new ArrayList<FileStoreTransaction>();
        // Entries are removed under the lock, but cancelled outside it, so a slow cancel does not
        // block get or put.
        synchronized (this) {
            Iterator<Map.Entry<UUID, CachedTransaction>> iterator = transactions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, CachedTransaction> entry = iterator.next();
                // The comparison is strict: a transaction last used exactly at the given time is
                // kept.
                if (entry.getValue().lastUsed < time) {
                    log.info("Expiring staging directory " + entry.getKey());
                    expired.add(entry.getValue().transaction);
                    iterator.remove();
                }
            }
        }
        for (FileStoreTransaction transaction : expired) {
            try {
                transaction.cancel();
            }
            catch (Exception e) {
                log.warn("Error cancelling expired staging transaction: " + e, e);
            }
        }
    }

    /**
     * A transaction with the time it was last used.
     */
    private static class CachedTransaction {
        private final FileStoreTransaction transaction;
        /**
         * Starting at creation means a transaction that is never fetched expires relative to when
         * it was put. The field is read and written only under the cache's lock.
         */
        private long lastUsed = System.currentTimeMillis();

        private CachedTransaction(FileStoreTransaction transaction) {
            this.transaction = transaction;
        }
    }
}
