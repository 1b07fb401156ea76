package com.torrotix.vfs.cluster;

import java.util.UUID;

/**
 * Coordinates the updates of repositories among the members of a cluster that share
 * their storage.
 */
public interface RepositoryLocking {

    /**
     * Acquires the lock of a repository, waiting until it is available.
     *
     * @param repositoryId the repository to lock
     * @param acquirerName the name of the user or process that acquires the lock
     * @return the lock, to be released when the update is done
     */
    RepositoryLock acquireLock(UUID repositoryId, String acquirerName);
}
