/*
 * Wraps a Repository and forwards every call except close unchanged to it, so callers work against
 * the wrapped repository through this object. The factory and the wrapped repository are fixed at
 * construction and never replaced. close does not close the wrapped repository; it passes this
 * wrapper to the factory's closeReference instead. Nothing here marks the wrapper as closed, so
 * calls made after close still reach the wrapped repository.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.locking.LockConflictException;
import com.torrotix.vfs.locking.RepositoryLock;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.TransactionException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Reference-counted view of an internal Repository.
 */
class ReferenceRepository
implements Repository {

    /**
     * Used only by close, which hands this wrapper back to it.
     */
    private final RepositoryFactory factory;
    /**
     * Target of every forwarded call; this class never closes or replaces it.
     */
    private final Repository repository;

    /**
     * Constructor.
     * @param repository
     * The actual Repository implementation.
     */
    ReferenceRepository(RepositoryFactory factory, Repository repository) {
        // Neither argument is checked for null, so a null repository fails at the first forwarded
        // call and a null factory fails only at close.
        this.factory = factory;
        this.repository = repository;
    }

    /**
     * @see com.torrotix.vfs.Repository#acquireLock(java.lang.String, java.lang.String[], boolean)
     */
    public RepositoryLock acquireLock(String user, String[] paths, boolean cascading)
    throws LockConflictException, IOException {
        // Lock conflicts and I/O errors from the wrapped repository propagate as they are; this
        // wrapper adds no locking of its own.
        return repository.acquireLock(user, paths, cascading);
    }

    /**
     * @see com.torrotix.vfs.Repository#commitChangeSet(java.lang.String, java.lang.String, PathEntry[], com.torrotix.vfs.store.FileStoreTransaction)
     */
    public Hash commitChangeSet(String user, String comment, PathEntry[] entries,
            FileStoreTransaction fileStoreTransaction)
            throws NoSuchAlgorithmException,
            IOException,
            LockConflictException,
            TransactionException {
        // The wrapped repository produces the hash, and any hashing, lock, I/O or transaction
        // exception reaches the caller unchanged.
        return repository.commitChangeSet(user, comment, entries, fileStoreTransaction);
    }

    /**
     * @see com.torrotix.vfs.Repository#getChangeSetByHash(com.torrotix.vfs.common.Hash)
     */
    public ChangeSet getChangeSetByHash(Hash hash)
    throws FileNotFoundException, IOException {
        // A missing change set surfaces as the wrapped repository's FileNotFoundException, not as
        // a null from this wrapper.
        return repository.getChangeSetByHash(hash);
    }

    /**
     * @see com.torrotix.vfs.Repository#getChangeSetByLabel(java.lang.String)
     */
    public ChangeSet getChangeSetByLabel(String labelName)
    throws FileNotFoundException, IOException {
        return repository.getChangeSetByLabel(labelName);
    }

    /**
     * @see com.torrotix.vfs.Repository#getId()
     */
    public UUID getId() {
        return repository.getId();
    }

    /**
     * @see com.torrotix.vfs.Repository#getLabels()
     */
    public String[] getLabels() {
        return repository.getLabels();
    }

    /**
     * @see com.torrotix.vfs.Repository#getLatestChangeSet()
     */
    public ChangeSet getLatestChangeSet() {
        return repository.getLatestChangeSet();
    }

    /**
     * @see com.torrotix.vfs.Repository#getLatestHash()
     */
    public Hash getLatestHash() {
        return repository.getLatestHash();
    }

    /**
     * @see com.torrotix.vfs.Repository#getLock(java.util.UUID)
     */
    public RepositoryLock getLock(UUID lockId) {
        // The wrapped repository's result, including a null for an unknown id, is returned as is.
        return repository.getLock(lockId);
    }

    /**
     * @see com.torrotix.vfs.Repository#getLocks()
     */
    public RepositoryLock[] getLocks() {
        return repository.getLocks();
    }

    /**
     * @see com.torrotix.vfs.Repository#labelChangeSet(java.lang.String, com.torrotix.vfs.common.Hash, java.lang.String, java.lang.String)
     */
    public void labelChangeSet(String name, Hash changeSetHash,
            String user, String comment) throws IOException {
        repository.labelChangeSet(name, changeSetHash, user, comment);
    }

    /**
     * @see com.torrotix.vfs.Repository#releaseLock(com.torrotix.vfs.locking.RepositoryLock)
     */
    public boolean releaseLock(RepositoryLock lock) throws IOException {
        return repository.releaseLock(lock);
    }

    /**
     * @see com.torrotix.vfs.Repository#close()
     */
    public void close() {
        // The reference is released through the factory rather than by closing the wrapped
        // repository directly.
        factory.closeReference(this);
    }

    /**
     * @see com.torrotix.vfs.Repository#deleteChangeSetFileReferences(com.torrotix.vfs.common.Hash)
     */
    @Override
    public void deleteChangeSetFileReferences(Hash changeSetHash)
    throws FileNotFoundException,
    IOException,
    NoSuchAlgorithmException {
        // Deletion goes straight to the wrapped repository with no extra check here.
        repository.deleteChangeSetFileReferences(changeSetHash);
    }

    /**
     * @see com.torrotix.vfs.Repository#deleteAllChangeSets()
     */
    @Override
    public void deleteAllChangeSets()
    throws FileNotFoundException,
    IOException,
    NoSuchAlgorithmException {
        // Like the other deletes, this runs on the wrapped repository with no guard in this
        // wrapper.
        repository.deleteAllChangeSets();
    }

    /**
     * @see com.torrotix.vfs.Repository#toClientObject()
     */
    public ClientRepository toClientObject() {
        // The client object comes from the wrapped repository, so it describes that repository
        // rather than this wrapper.
        return repository.toClientObject();
    }

    /**
     * @see com.torrotix.vfs.Repository#onTipFileChanged()
     */
    public void onTipFileChanged() throws IOException {
        // The notification is passed on so the wrapped repository can react to the tip file
        // change.
        repository.onTipFileChanged();
    }

    /**
     * @see com.torrotix.vfs.Repository#onLockFileChanged()
     */
    public void onLockFileChanged() throws IOException {
        // Forwarded in the same way as the tip file notification, with any IOException propagated.
        repository.onLockFileChanged();
    }
}
