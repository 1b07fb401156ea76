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
 * A repository supports the coordination of many clients modifying the contents
 * of a Store. Clients modify the contents of a store by uploading ChangeSets.
 */
public interface Repository
extends ServerObject {
    /**
     * @return This repository's unique identity.
     */
    public UUID getId();

    /**
     * Returns the latest version of this repository.
     */
    public ChangeSet getLatestChangeSet();

    /**
     * Returns the hash of the latest version of this repository.
     */
    public Hash getLatestHash();

    /**
     * Returns an array of labels that have been attached to ChangeSets in the
     * Store.
     */
    public String[] getLabels();

    /**
     * Retrieves the ChangeSet contents associated with a ChangeSet label from
     * the Store.
     */
    public ChangeSet getChangeSetByLabel(String labelName)
    throws FileNotFoundException, IOException;

    /**
     * Retrieves the ChangeSet contents associated with a hash value from the
     * Store.
     */
    public ChangeSet getChangeSetByHash(Hash changeSetHash)
    throws FileNotFoundException, IOException;

    /**
     * Creates a new ChangeSet in the Store.
     * @param userId
     *     The user that is committing the changes.
     * @param comment
     *     The message accompanying the commit.
     * @param entries
     *     PathEntries comprising the changes to Store.
     * @param fileStoreTransaction
     *
     * @return
     *      The hash key for the new changeset.
     */
    public Hash commitChangeSet(String userId, String comment, PathEntry[] entries, FileStoreTransaction fileStoreTransaction)
    throws NoSuchAlgorithmException, IOException, LockConflictException, TransactionException;

    /**
     * Associates a changeSetHash with a label to make it easier to retrieve, in
     * the future.
     * @param user
     *     The user associated with the change.
     * @param labelName
     *     The label to associate with the changeSetHash.
     * @param changeSetHash
     *     The hash of a changeSet to associate a label for.
     * @param comment
     *     Comment associated with the change.
     */
    public void labelChangeSet(String labelName, Hash changeSetHash, String user, String comment)
    throws IOException;

    /**
     * @return
     * An array of locks affecting the repository.
     */
    public RepositoryLock[] getLocks();

    /**
     * @return
     * The lock that has the specified identity. Null if not found.
     */
    public RepositoryLock getLock(UUID lockId);

    /**
     * Locks a path within the repository.
     * @param user
     * The user acquiring the lock.
     * @param paths
     * The paths to lock.
     * @param cascading
     * Whether the lock is cascading.
     * @return
     * The lock, if it could be acquired. Otherwise an exception is thrown.
     */
    public RepositoryLock acquireLock(String user, String[] paths, boolean cascading)
    throws LockConflictException, IOException;

    /**
     * Releases a lock.
     * @param lock
     * The lock to release.
     * @return
     * True if the lock was found and released.
     * False if the lock was not found.
     */
    public boolean releaseLock(RepositoryLock lock) throws IOException;

    /**
     * Closes this Repository.
     */
    public void close();

    /**
     * Deletes file references associated with the given {@link ChangeSet}.
     * @param changeSetHash
     */
    public void deleteChangeSetFileReferences(Hash changeSetHash)
    throws FileNotFoundException, IOException, NoSuchAlgorithmException;

    /**
     * Deletes all change sets from the repository.
     */
    public void deleteAllChangeSets()
    throws FileNotFoundException, IOException, NoSuchAlgorithmException;

    /**
     * Returns the client-side representation of this repository.
     */
    @Override
    public ClientRepository toClientObject();

    /**
     * Notifies the repository that the tip file has changed.
     * @throws IOException
     */
    public void onTipFileChanged() throws IOException;

    /**
     * Notifies the repository that the lock file has changed.
     * @throws IOException
     */
    public void onLockFileChanged() throws IOException;
}
