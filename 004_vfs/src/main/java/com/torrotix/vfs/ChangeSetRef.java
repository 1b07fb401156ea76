package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

import java.io.Serializable;
import java.util.UUID;

/**
 * Reference to a change set within a repository.
 */
public class ChangeSetRef implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final UUID repoId;
    private final Hash changeSetHash;

    public ChangeSetRef(UUID repoId, Hash changeSetHash) {
        this.repoId = repoId;
        this.changeSetHash = changeSetHash;
    }

    public ChangeSetRef(ChangeSet changeSet) {
        this(changeSet.getRepositoryId(), changeSet.getHash());
    }

    public UUID getRepositoryId() {
        return repoId;
    }

    public Hash getChangeSetHash() {
        return changeSetHash;
    }

    @Override
    public int hashCode() {
        return getRepositoryId().hashCode() + 3 * getChangeSetHash().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof ChangeSetRef) {
            ChangeSetRef changeSetRef = (ChangeSetRef) obj;
            isEqual = 
                getRepositoryId().equals(changeSetRef.getRepositoryId()) &&
                getChangeSetHash().equals(changeSetRef.getChangeSetHash());
        }
        return isEqual;
    }
}
