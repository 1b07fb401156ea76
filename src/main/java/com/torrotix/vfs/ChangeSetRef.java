package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

/**
 * A serializable reference to a change set.
 */
public class ChangeSetRef 
    implements Serializable {

    /**
     * Serial version constant.
     */
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Both fields take part in equals and hashCode, so either being null makes those methods
     * throw.
     */
    private final UUID repoId;
    private final Hash changeSetHash;
    
    /**
     * Constructor.
     * 
     * @param repoId Repository identifier.
     * @param changeSetHash Change set identifier.
     */
    public ChangeSetRef(UUID repoId, Hash changeSetHash) {
        this.repoId = repoId;
        this.changeSetHash = changeSetHash;
    }
    
    /**
     * Constructor.
     * 
     * @param changeSet Change set referenced by this instance.
     */
    public ChangeSetRef(ChangeSet changeSet) {
        // changeSet must not be null.
        this(changeSet.getRepositoryId(), changeSet.getHash());
    }
    
    /**
     * @return The repository identifier associated to the change set reference.
     */
    public UUID getRepositoryId() {
        return repoId;
    }
    
    /**
     * @return The change set identifier associated to the change set reference.
     */
    public Hash getChangeSetHash() {
        return changeSetHash;
    }
    
    /**
     * @param repoFactory Factory that produces the repository referenced.
     * 
     * @return The change set referenced by this change set reference object.
     * 
     * @throws IOException If a IO related error prevents the change set from being retrieved.
     */
    public ChangeSet getChangeSet(RepositoryFactory repoFactory) 
            throws IOException {
        // Looks up the repository and the change set again on every call. Nothing is cached.
        Repository repo = repoFactory.getRepository(getRepositoryId());
        return repo.getChangeSetByHash(getChangeSetHash());
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal references always get equal hash codes.
        return getRepositoryId().hashCode() + (3 * getChangeSetHash().hashCode());
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        
        // instanceof is false for null, so equals(null) returns false rather than throwing.
        if (obj instanceof ChangeSetRef) {
            ChangeSetRef changeSetRef = (ChangeSetRef) obj;
            isEqual = getRepositoryId().equals(changeSetRef.getRepositoryId()) 
                        && getChangeSetHash().equals(changeSetRef.getChangeSetHash());
        }
        
        return isEqual;
    }
}
