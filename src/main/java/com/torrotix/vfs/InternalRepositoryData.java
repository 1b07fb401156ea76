/*
 * Lets this package create ClientRepository instances from a repository identifier and latest
 * change set string.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.ClientRepository;

class InternalRepositoryData extends ClientRepository {
    InternalRepositoryData(String repositoryId, String latestChangeSet) {
        super(repositoryId, latestChangeSet);
    }
}
