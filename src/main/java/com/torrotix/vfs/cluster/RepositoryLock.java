package com.torrotix.vfs.cluster;

/**
 * A lock on a whole repository, held by one member of a cluster while it updates the
 * repository.
 */
public interface RepositoryLock {

    /**
     * Releases this lock so that other members of the cluster can update the repository.
     */
    void release();
}
