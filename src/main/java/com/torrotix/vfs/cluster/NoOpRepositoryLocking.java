package com.torrotix.vfs.cluster;

import java.util.UUID;

/**
 * The repository locking of a single server, outside of a cluster: locks are granted
 * at once and releasing them does nothing.
 */
public class NoOpRepositoryLocking implements RepositoryLocking {

    /**
     * One shared instance serves every repository and caller, since release has no effect.
     */
    private static final RepositoryLock NO_OP_LOCK = new RepositoryLock() {
        public void release() {
            // nothing to release
        }
    };

    public RepositoryLock acquireLock(UUID repositoryId, String acquirerName) {
        return NO_OP_LOCK;
    }
}
