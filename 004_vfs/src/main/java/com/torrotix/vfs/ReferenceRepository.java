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
 * A wrapper for a singleton repository that routes operations to the singleton
 * repository.
 */
class ReferenceRepository implements Repository {
    // |-- Fields --------------------------------------------------------------

    private final RepositoryFactory factory;

    private final Repository repository;

    // |-- Constructors --------------------------------------------------------

    ReferenceRepository(RepositoryFactory factory, Repository repository) {
        super();

        this.factory = factory;
        this.repository = repository;
    }

    // |-- Repository Interface ------------------------------------------------

    public RepositoryLock acquireLock(String user, String[] paths, boolean cascading)
            throws LockConflictException, IOException {
        return repository.acquireLock(user, paths, cascading);
    }

    public Hash commitChangeSet(String user, String comment, PathEntry[] entries,
            FileStoreTransaction txn) throws NoSuchAlgorithmException, IOException,
            LockConflictException, TransactionException {
        return repository.commitChangeSet(user, comment, entries, txn);
    }

    public ChangeSet getChangeSetByHash(Hash hash) throws FileNotFoundException, IOException {
        return repository.getChangeSetByHash(hash);
    }

    public ChangeSet getChangeSetByLabel(String name) throws FileNotFoundException, IOException {
        return repository.getChangeSetByLabel(name);
    }

    public UUID getId() {
        return repository.getId();
    }

    public String[] getLabels() {
        return repository.getLabels();
    }

    public ChangeSet getLatestChangeSet() {
        return repository.getLatestChangeSet();
    }

    public Hash getLatestHash() {
        return repository.getLatestHash();
    }

    public RepositoryLock getLock(UUID lockId) {
        return repository.getLock(lockId);
    }

    public RepositoryLock[] getLocks() {
        return repository.getLocks();
    }

    public void labelChangeSet(String name, Hash changeSetId, String userName, String comment)
            throws IOException {
        repository.labelChangeSet(name, changeSetId, userName, comment);
    }

    public boolean releaseLock(RepositoryLock lock) {
        return repository.releaseLock(lock);
    }

    public void close() {
        factory.closeReference(this);
    }

    public void deleteChangeSetFileReferences(Hash changeSetId) 
            throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        repository.deleteChangeSetFileReferences(changeSetId);
    }


    public void deleteAllChangeSets() 
            throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        repository.deleteAllChangeSets();
    }
    
    
    public ClientRepository toClientObject() {
        return repository.toClientObject();
    }
}
