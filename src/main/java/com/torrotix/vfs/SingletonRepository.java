package com.torrotix.vfs;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.logging.LogUtil;
import com.torrotix.vfs.cluster.RepositoryLocking;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.locking.LockConflictException;
import com.torrotix.vfs.locking.RepositoryLock;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.store.TransactionException;
import com.torrotix.vfs.util.RepositoryChangesListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Repository implementation for an in-process, local disk storage of the repository data.
 *
 * <p> This implementation is NOT process-safe or JVM-safe.
 *
 */
class SingletonRepository implements Repository {

    private static final Logger log = Logger.getLogger(SingletonRepository.class);

    /**
     * Separates hash and label name in each label file line, as in "hash=name". Lines are split at
     * the first separator, so a label name may itself contain "=".
     */
    private static final String VERSION_HISTORY_ENTRY_SEPARATOR = "=";

    // Primary state.
    private final UUID id;
    private final File tipFile;
    private final File lockFile;

    // State.
    private final FileStore fileStore;
    private final IndexService indexService;
    private final HashReferenceTracker refTracker;
    private final RepositoryLocking clusterLocking;
    /**
     * The tip, label, lock and change set files are all written and read in this charset.
     */
    private final Charset metadataCharset = Charset.forName("UTF-8");

    /**
     * latest and latestHash are set together, in commits and when reading the tip file. Both stay
     * null until the first change set exists.
     */
    private final AtomicReference<ChangeSet> latest = new AtomicReference<ChangeSet>();
    private final AtomicReference<Hash> latestHash = new AtomicReference<Hash>();
    /**
     * Guarded by synchronized(labelMap) in labelChangeSet. Its iteration order sets the line order
     * in the label file.
     */
    private final Map<String, Hash> labelMap = new HashMap<String, Hash>();
    /**
     * Changed only inside methods synchronized on this object.
     */
    private final List<RepositoryLock> lockList = new LinkedList<RepositoryLock>();
    private final List<RepositoryChangesListener> repositoryChangesListeners;

    /**
     * Internal Repository Constructor.
     *
     * @param id    Repository ID.
     * @param tipFile   File holding the hash of the latest change set.
     * @param lockFile  File holding the repository locks.
     * @param fileStore The file store.
     * @param indexService The index service to store/remove PathEntry documents to and from the
     *                     index.
     * @param refTracker Maintains and combines the external and internal reference counts for each
     *                   Hash contained within this Repository.
     * @param repositoryChangesListeners Notified when the tip or lock file changes.
     * @param clusterLocking Coordinates repository updates in a cluster.
     */
    SingletonRepository(
            UUID id,
            File tipFile,
            File lockFile,
            FileStore fileStore,
            IndexService indexService,
            HashReferenceTracker refTracker,
            List<RepositoryChangesListener> repositoryChangesListeners,
            RepositoryLocking clusterLocking) {
        // indexService and clusterLocking may be null and are checked where they are used; these
        // four arguments are required.
        Check.nonNull(id, "id");
        Check.nonNull(tipFile, "tip file");
        Check.nonNull(lockFile, "lock file");
        Check.nonNull(fileStore, "file store");

        this.id = id;
        this.tipFile = tipFile;
        this.lockFile = lockFile;
        this.fileStore = fileStore;
        this.indexService = indexService;
        this.refTracker = refTracker;
        this.repositoryChangesListeners = repositoryChangesListeners;
        this.clusterLocking = clusterLocking;
    }


    /**
     * Initializes the repository.
     *
     * @throws IOException when unable to read repository data.
     */
    void init() throws IOException {
        // With no tip file there is no change set yet, and state stays empty. The tip must be read
        // first because the label file is found through the latest change set's label hash. The
        // lock file is read only when a tip exists.
        if (tipFile.exists()) {
            readTipFile();
            readLabelFile();
            readLockFile();
        }
    }

    /**
     * Gets the repository ID.
     *
     * @return The ID.
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Gets the latest change set in the repository.
     *
     * @return The change set, or null if none have been committed.
     */
    @Override
    public ChangeSet getLatestChangeSet() {
        return latest.get();
    }

    /**
     * Gets the hash to the latest change set in the repository.
     *
     * @return The hash of the change set, or null if none have been committed.
     */
    @Override
    public Hash getLatestHash() {
        return latestHash.get();
    }

    /**
     * Gets the labels contained in this repository.
     *
     * @return The labels.
     */
    @Override
    public String[] getLabels() {
        // Returns a copy of the label names in no fixed order.
        return labelMap.keySet().toArray(new String[0]);
    }

    /**
     * Gets a particular change set via a label.
     *
     * @param labelName   Label to find ChangeSet.
     * @return          ChangeSet found, or null.
     * @throws IOException If the file can't be read.
     * @throws FileNotFoundException If the file can't be found.
     */
    @Override
    public ChangeSet getChangeSetByLabel(String labelName)
    throws FileNotFoundException, IOException {
        ChangeSet changeSet = null;

        Hash hash = labelMap.get(labelName);
        if (hash != null) {
            changeSet = getChangeSetByHash(hash);
        }

        return changeSet;
    }

    /**
     * Gets a particular change set via a specified hash.
     *
     * @param hash  Hash to find ChangeSet.
     * @return      ChangeSet found, or null.
     * @throws IOException If the file can't be read.
     * @throws FileNotFoundException If the file can't be found.
     */
    @Override
    public ChangeSet getChangeSetByHash(Hash hash)
    throws FileNotFoundException, IOException {
        ChangeSet changeSet = null;
        if (hash != null) {
            // The latest change set is served from memory. Any other hash is read from the file
            // store on every call and throws FileNotFoundException if its file is missing.
            if (hash.equals(latestHash.get())) {
                changeSet = latest.get();
            } else {
                changeSet = readChangeSetFromFile(hash);
            }
        }
        return changeSet;
    }

    /**
     * Commits a Change Set to the repository.
     *
     * @param user  The user committing the change set.
     * @param comment   A comment for the change set.
     * @param entries   The entries in the change set.
     * @param txn   The file store transaction (or null)
     * @return  The hash of the change set.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    @Override
    public Hash commitChangeSet(String user, String comment, PathEntry[] entries, FileStoreTransaction txn)
    throws NoSuchAlgorithmException, IOException, LockConflictException, TransactionException {
        // The cluster lock is taken before this object's monitor. labelChangeSet and
        // deleteAllChangeSets use the same order. The lock is null when clusterLocking is null.
        com.torrotix.vfs.cluster.RepositoryLock lock = acquireClusterLock(user);
        try {
    	// false: an ordinary commit keeps the parent's label hash and adds reference counts.
    	return commitChangeSet(user, comment, entries, txn, false);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * Commits a ChangeSet.
     *
     * <p> Commits the ChangeSet and, if a {@link FileStoreTransaction} is provided, also commits
     * the file store transaction. Finally, the active ChangeSet and, if successfully created, Label
     * file are updated in the repository. If there is an exception during this process, the
     * FileStoreTransaction, if provided, is rolled back and exception is re-thrown.
     *
     * @param user The user responsible for the ChangeSet.
     * @param comment A user defined comment (or blank).
     * @param entries The entries to store.
     * @param txn A FileStoreTransaction, or null.
     * @param isLabel Whether this commit records a label change; if so the label file is
     * written and reference counts are not updated.
     *
     * @return The Hash for the committed ChangeSet.
     *
     * @throws IOException when writing bytes to the file store.
     * @throws NoSuchAlgorithmException when unable to hash document stream.
     * @throws LockConflictException when the user doesn't own the lock for a PathEntry requiring a
     *                               MetadataRef, and the user doesn't own a Lock for the same
     *                               Path.
     *
     * @see #commitChangeSet(String, String, PathEntry[], FileStoreTransaction)
     */
    private Hash commitChangeSet(String user, String comment, PathEntry[] entries, FileStoreTransaction txn, boolean isLabel)
    throws NoSuchAlgorithmException, IOException, LockConflictException, TransactionException {

        // Checked before any state is read or changed.
        if (StringUtil.isEmpty(user)) {
            throw new IllegalArgumentException(
                    "ChangeSet user is required");
        }

        ChangeSet changeSet = null;
        // Only new or changed metadata is appended here. The offsets in new MetadataRefs point
        // into this buffer.
        ByteArrayOutputStream metadataStream = new ByteArrayOutputStream();

        // TODO: need repo lock here.
        synchronized (this) {
            // Read under the monitor, so the parent is the tip that this commit replaces.
            ChangeSet lastChangeSet = getLatestChangeSet();
            long time = System.currentTimeMillis();

            // Collect metadata references (for new entries)
            Map<String, MetadataRef> metadataMap = collectMetadataReferences(
                    entries, lastChangeSet, metadataStream, fileStore);

            // Check for locking conflicts
            for (Map.Entry<String, MetadataRef> metadataEntry : metadataMap.entrySet()) {
                // If there is no "new" data (if the metadata is unchanged from before), no entry
                if (metadataEntry.getValue().getMetadataHash() == null &&
                        isPathLocked(metadataEntry.getKey(), user, false)) {
                    // Only paths with new metadata, marked by a null hash, are checked. A path
                    // whose metadata is unchanged passes even if another user locked it. The check
                    // is non-cascading: it matches the exact path or lies below a cascading lock.
                    throw new LockConflictException("Unable to commit change set because '" +
                            metadataEntry.getKey() + "' is currently locked by another user.");
                }
            }

            // Metadata Hash: Build aggregate metadata.
            Metadata metadata = new ByteArrayMetadata(metadataStream.toByteArray());
            // Names the metadata file in the store. createPathEntries gives every new MetadataRef
            // this hash.
            Hash metadataHash = metadata.getHash();

            // Label Map: Hash the label file and create it in the store (if needed).
            Hash parentHash = latestHash.get();
            Hash labelHash = null;
            // Inherited from the parent, so labels carry over through ordinary commits.
            if (latest.get() != null) {
                labelHash = latest.get().getLabelHash();
            }

            // Write out files to the FileStore.
            if (txn != null) {
                // TODO: Need to write this in some transactional over-write.
                txn.commit();
            }

            // Set as the last step of the try block; any exception before it rolls back the
            // transaction, if one was given.
            boolean changeSetCommitted = false;
            try {
                // A label commit writes the current labelMap, including the label just added, and
                // its hash replaces the inherited one.
                if (isLabel) {
                    // write label file
                    labelHash = writeLabelFile();
                }

                // Create change set.
                changeSet = new ChangeSet(
                        getId(),
                        parentHash,
                        user,
                        time,
                        comment,
                        metadataHash,
                        null,
                        labelHash);

                List<String> updatedPathList = new LinkedList<String>();

                // Create/update path entries by reusing the last path change set
                // when content and metadata haven't changed.
                PathEntry[] newEntries = createPathEntries(changeSet, entries,
                        lastChangeSet, metadataMap, updatedPathList);

                changeSet.setEntries(newEntries);

                // Write the change set and set the hash.
                Hash hash = writeChangeSetToFile(changeSet, metadata);
                changeSet.setHash(hash);

                // Index the ChangeSet
                indexChangeSet(changeSet);

                if (indexService != null) {
                    try {
                        // indexChangeSet has removed the previous change set's documents
                        for (String pathToIndex : changeSet.getEntryPaths()) {
                            indexService.add(changeSet.getEntry(pathToIndex).getDocument());
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Error updating index when creating new ChangeSet.", e);
                    }
                }

                // Update this repository.
                latestHash.set(hash);
                latest.set(changeSet);

                // Update Tip file and tip file listeners.
                writeTipFile();

                if (!isLabel) {
                    // A label commit repeats the previous entries, so no references are added for
                    // it.
                    updateReferenceCounts(changeSet, lastChangeSet);
                }

                changeSetCommitted = true;
            }
            finally {
                // roll back txn on failure
                if (!changeSetCommitted && txn != null) {
                    txn.rollback();
                }
            }
        }
        // Not null here; any failure above has already propagated.
        return changeSet.getHash();
    }

    /**
     * Updates the external reference counts contained within the HashReferenceTracker used by this
     * repository. It will add new references to content, meantadata, and label hashes contained
     * within the supplied ChangeSet.
     *
     * @param changeSet       The newly added ChangeSet.
     * @param lastChangeSet   The changeset immediately preceding the newly added changeSet.
     *
     * @throws NoSuchAlgorithmException
     *
     * @see #commitChangeSet(String, String, PathEntry[], FileStoreTransaction, boolean)
     */
    private void updateReferenceCounts(ChangeSet changeSet, ChangeSet lastChangeSet)
    throws NoSuchAlgorithmException {
        // Every metadata, label and content hash of this change set is recorded as referenced by
        // it. A content hash is added once per entry that has it.
        ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);

        LogUtil.logTrace(log, "Updating reference counts for changeset " + changeSet.getHash() + " - " + new Date(changeSet.getCreatedDate()));
        // Update reference count.
        if (changeSet.getMetadataHash() != null) {
            refTracker.add(changeSet.getMetadataHash(), changeSetRef);
        }
        if (changeSet.getLabelHash() != null) {
            refTracker.add(changeSet.getLabelHash(), changeSetRef);
        }
        for (PathEntry pathEntry : changeSet.getEntries()) {
            final Hash contentHash = pathEntry.getContentHash();
            if (contentHash != null) {
                LogUtil.logTrace(log, "Updating hash tracking for " + pathEntry.getPath());
                refTracker.add(contentHash, changeSetRef);
            }
        }

    }

    /**
     * Labels a change set.
     *
     * @param name      The new label name.
     * @param hash      The hash which the label will refer to.
     * @param user      The user specifying the label.
     * @param comment   The label comment.
     * @throws IOException If the file can't be written.
     */
    @Override
    public void labelChangeSet(String name, Hash hash, String user, String comment)
    throws IOException {

        // An empty name falls back to the hash's string form.
        if (StringUtil.isEmpty(name)) {
            name = hash.toString();
        }
        // Hopefully even if we fail before writing out files we'll leave the repository in a good state.
        if (hash == null) {
            throw new IllegalArgumentException("Hash to label is required");
        }
        // Make sure changeset exists.
        synchronized (labelMap) {
            try {
                // Only verifies that the change set exists. An unknown hash turns into an
                // IllegalArgumentException.
                getChangeSetByHash(hash);
            }
            catch (FileNotFoundException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            // Put label mapping in the map.
            labelMap.put(name, hash);
            // Lock order here is labelMap, then cluster lock, then this object.
            com.torrotix.vfs.cluster.RepositoryLock lock = acquireClusterLock(user);
            try {
                // Commit a new changeset.
                synchronized (this) {
                    // Recommits the current tip's entries unchanged, so none of their metadata is
                    // new. The new change set differs from its parent only in parent, time,
                    // comment and label hash.
                    commitChangeSet(user, comment, latest.get().getEntries(), null, true);
                }
            }
            catch (Exception e) {
                // Couldn't commit changeset, so remove label.
                labelMap.remove(name);
                // Any failure, including a lock conflict, reaches the caller as an IOException.
                throw new IOException(e);
            }
            finally {
                if (lock != null) {
                    lock.release();
                }
            }
        }
    }

    /**
     * Gets all locks for the repository.
     *
     * @return The list of locks.
     */
    @Override
    public RepositoryLock[] getLocks() {
        // Returns a copy; changes to it do not affect the lock list.
        return lockList.toArray(new RepositoryLock[0]);
    }

    /**
     * Gets a particular lock by id.
     *
     * @param lockId    The id with which to find a lock.
     * @return  The lock, or null.
     */
    @Override
    public RepositoryLock getLock(UUID lockId) {
        RepositoryLock matchingLock = null;
        // Iterates over a copy. A null lockId matches no lock.
        for (RepositoryLock lock : getLocks()) {
            if (lock.getId().equals(lockId)) {
                matchingLock = lock;
                break;
            }
        }
        return matchingLock;
    }

    /**
     * Acquires a repository lock.
     *
     * @param user  The user creating the lock.
     * @param paths The paths to lock.
     * @param cascading Whether the lock is cascading or only for the existing paths.
     * @return  The newly created lock.
     * @throws IOException
     */
    @Override
    public synchronized RepositoryLock acquireLock(
            String user, String[] paths, boolean cascading)
    throws LockConflictException, IOException {

        // Check for lock conflict.
        for (String path : paths) {
            // Every path is checked before anything changes, so one conflict rejects the whole
            // lock. Locks owned by the same user never conflict.
            if (isPathLocked(path, user, cascading)) {
                throw new LockConflictException(
                        "Path '" + path + "' conflicts with an existing lock.");
            }
        }

        // Create lock, add to list, write to file.
        RepositoryLock lock = new RepositoryLock(UUID.randomUUID(), getId(), user, paths, cascading);

        lockList.add(lock);
        // Written on every acquire, which also notifies the lock file listeners.
        writeLockFile();

        return lock;
    }

    /**
     * Releases a repository lock.
     *
     * @param lock  The lock to release.
     * @return    Whether the lock was found and deleted
     * @throws IOException If the lock file can't be written.
     */
    @Override
    public synchronized boolean releaseLock(RepositoryLock lock) throws IOException {
        // The file is rewritten even when no lock was removed, so listeners are notified either
        // way. Removal relies on RepositoryLock.equals.
        boolean released = lockList.remove(lock);
        writeLockFile();
        return released;
    }

    /**
     * @param hash of the ChangeSet to delete
     * @throws NoSuchAlgorithmException
     */
    @Override
    public void deleteChangeSetFileReferences(Hash hash)
    throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        // Make sure ChangeSet exists
        ChangeSet changeSet = getChangeSetByHash(hash);
        // A null hash also ends here, because getChangeSetByHash returns null for it.
        if (changeSet == null) {
            throw new IllegalArgumentException("Change set not found for " + hash);
        }

        deleteChangeSetFileReferences(changeSet);
    }

    /**
     * Removes HashReferenceTrackings for all hashes within the supplied ChangeSet.
     *
     * @param changeSet
     * @throws NoSuchAlgorithmException
     *
     * @see #deleteChangeSetFileReferences(Hash)
     * @see #deleteAllChangeSets()
     */
    private void deleteChangeSetFileReferences(ChangeSet changeSet)
            throws NoSuchAlgorithmException {

        // Removed referenced path contents
        Set<Hash> deletedHashes = new HashSet<Hash>();
        // Releases only content hashes. deleteAllChangeSets releases the metadata and label hashes
        // itself.
        ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);
        for (PathEntry pathEntry : changeSet.getEntries()) {
            final Hash contentHash = pathEntry.getContentHash();

            // Remove reference for content hash.
            if (contentHash != null && !deletedHashes.contains(contentHash)) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing reference to " + pathEntry.getPath());
                }

                // Remove reference.
                deletedHashes.add(contentHash);
                refTracker.remove(contentHash, changeSetRef);
            }
        }
    }

    /**
     * Removes all change sets from the repository.
     *
     * @throws NoSuchAlgorithmException
     */
    @Override
    public void deleteAllChangeSets()
    throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        // the cluster lock is taken before this object's monitor, as a commit takes them
        com.torrotix.vfs.cluster.RepositoryLock clusterLock = acquireClusterLock("delete");
        try {
        synchronized (this) {
        boolean debugLog = log.isDebugEnabled();
        ChangeSet changeSet = getLatestChangeSet();
        // Walks from the tip back to the root through parent hashes. Each parent is read from the
        // file store.
        while (changeSet != null) {
            if (debugLog) {
                log.debug("Deleting change set '" + changeSet.getHash() + "'");
            }
            ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);
            
            // Remove reference counts
            if (changeSet.getMetadataHash() != null) {
                if (debugLog) {
                    log.debug("Deleting metadata '" + changeSet.getMetadataHash() + "'");
                }
                refTracker.remove(changeSet.getMetadataHash(), changeSetRef);
            }
            if (changeSet.getLabelHash() != null) {
                if (debugLog) {
                    log.debug("Deleting label'" + changeSet.getLabelHash() + "'");
                }
                refTracker.remove(changeSet.getLabelHash(), changeSetRef);
            }
            
            // reclaim all path files from the file store
            if (debugLog) {
                log.debug("Deleting change set file references");
            }
            deleteChangeSetFileReferences(changeSet);

            Hash changeSetHash = changeSet.getHash();

            if (changeSetHash != null) {
                // The change set file is deleted directly, not through the reference tracker.
                File changeSetFile = this.fileStore.getFile(changeSet.getHash());

                if (changeSetFile != null && changeSetFile.exists()) {
                    changeSetFile.delete();
                }
            }

            // check parent changeset if one exists
            Hash parentHash = changeSet.getParentHash();
            changeSet = parentHash == null ? null : getChangeSetByHash(parentHash);
        }

        // reset this object
        latest.set(null);
        latestHash.set(null);
        labelMap.clear();
        lockList.clear();
        
        // Without a tip file, a later init leaves a new instance empty.
        IO.delete(tipFile);
        IO.delete(lockFile);

        if (indexService != null) {
            try {
                // Removes every index document tagged with this repository id, from all change
                // sets.
                indexService.remove(new Term[] { new Term("repoId", getId().toString()) });
            } catch (Exception e) {
                throw new RuntimeException("Error removing the repository's change sets from the index.", e);
            }
        }
        }
        }
        finally {
            if (clusterLock != null) {
                clusterLock.release();
            }
        }
    }

    /**
     * Deletes the repository and its locks and undoes any changes associated with it.
     *
     * @throws FileNotFoundException thrown if a change set file in the tracker is missing.
     * @throws IOException if a read or IOexception occurs.
     * @throws NoSuchAlgorithmException Indicates the algorithm cannot be found.
     */
    void delete()
    throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        deleteAllChangeSets();
    }

    @Override
    public void close() {
        // nothing yet
    }

    /**
     * @return a client object for this repository
     */
    @Override
    public ClientRepository toClientObject() {
        // Null until the first commit.
        Hash latestHash = getLatestHash();
        return new InternalRepositoryData(
                getId().toString(),
                latestHash == null ? null : latestHash.toString());
    }

    /**
     * Determines whether the supplied path conflicts with a lock held by another user. The path
     * conflicts if it equals a locked path, if it lies below the path of a cascading lock, or if
     * cascading is requested and a locked path lies below it. Every path lies below the root "".
     *
     * @param path          The path to check for conflict.
     * @param user          The user associated with the supplied path.
     * @param cascading     Allow cascading implicit children.
     *
     * @return True if the paths conflict and false otherwise.
     */
    synchronized boolean isPathLocked(String path, String user, boolean cascading) {
        boolean locked = false;
        for (RepositoryLock lock : lockList) {
            // If we own the lock, it's ok.
            if (!lock.getOwner().equals(user)) {
                for (String lockedPath : lock.getPaths()) {

                    // Either the path equals the locked path.
                    if (lockedPath.equals(path)) {
                        locked = true;
                    }
                    // Or it's a sub-path and we've got a cascading lock.
                    else if (lock.isCascading() && (lockedPath.isEmpty() || path.startsWith(lockedPath + "/"))) {
                        locked = true;
                    }
                    // Or it's a super-path and the new lock is cascading.
                    else if (cascading && (path.isEmpty() || lockedPath.startsWith(path + "/"))) {
                        locked = true;
                    }

                    if (locked) {
                        break;
                    }
                }

                if (locked) {
                    break;
                }
            }
        }
        return locked;
    }

    /**
     * Reads the change set for the specified hash from the file store.
     *
     * @param hash The Hash of the ChangeSet to retrieve.
     *
     * @return The ChangeSet.
     *
     * @exception IOException when unable to read the ChangeSet file.
     */
    ChangeSet readChangeSetFromFile(Hash hash)
    throws IOException {
        ChangeSet changeSet = null;

        File changeSetFile = fileStore.getFile(hash);

        // Check the change set file exists in the file store.
        if (changeSetFile == null || !changeSetFile.exists()) {
            // Distinguishes a missing file, reported as FileNotFoundException, from a file that
            // cannot be parsed, reported as IOException.
            throw new FileNotFoundException("Change Set file not found in file store for hash " + hash);
        }

        // Read from the Change Set file
        try {
            JSONObject json = new JSONObject(IO.readTextFile(changeSetFile, metadataCharset));
            changeSet = ChangeSet.fromJSON(json, fileStore);
        }
        catch (JSONException e) {
            throw new IOException("Unable to restore ChangeSet from '"
                    + changeSetFile + "' to JSON: " + e.getMessage());
        }

        // Set the derived hash code on the change set.
        changeSet.setHash(hash);

        return changeSet;
    }

    /**
     * Stores the change set.
     *
     * @param changeSet The ChangeSet to write.
     *
     * @exception IOException when unable to write the ChangeSet file.
     *
     * @return The Hash of the stored ChangeSet.
     */
    Hash writeChangeSetToFile(ChangeSet changeSet, Metadata metadata)
    throws IOException, NoSuchAlgorithmException {

        // Read metadata into the file store.
        File metadataFile = fileStore.getFile(metadata.getHash());
        // Stored under the aggregate metadata hash that entries point to with their offsets.
        IO.copy(metadata.getInputStream(), metadataFile);

        // Write the JSON to a Change Set file
        String content = null;
        try {
            content = changeSet.toJSON().toString();
        }
        catch (JSONException e) {
            throw new IOException("Unable to create JSON "
                    + "for storage for change set: " + e.getMessage());
        }

        // Named by the hash of its content, so identical JSON always maps to the same store file.
        Hash hash = Hash.hashForStringContent(content, "SHA-256");
        File changeSetFile = fileStore.getFile(hash);
        IO.writeTextFile(changeSetFile, content, metadataCharset);

        return hash;
    }

    /**
     * Reads and stores the active change set.
     *
     * @exception IOException thrown if the tip file does not exist (missing) or an error occurs
     * when trying to read from it..
     */
    private void readTipFile()
    throws IOException {
        // The tip file holds the hash's string form, as written by writeTipFile.
        Hash tipHash = Hash.hashForString(IO.readTextFile(tipFile, metadataCharset));
        ChangeSet tipChangeSet = getChangeSetByHash(tipHash);

        if (tipChangeSet == null) {
            throw new IOException("Tip file for repository " + getId()
                    + " contains a reference to a ChangeSet "
                    + "that was not found in file storage: " + tipHash);
        }

        // Both fields are set only after the change set was read successfully.
        latestHash.set(tipHash);
        latest.set(tipChangeSet);
    }

    /**
     * Writes the tip file.
     *
     * @throws IOException If the file can't be written.
     */
    private void writeTipFile()
    throws IOException {
        FileUtils.assertDirectory(tipFile.getParentFile());
        // Called only after latestHash has been set for the new commit.
        IO.writeTextFile(tipFile, latestHash.get().toString(), metadataCharset);

        tipFileChanged();
    }

    /**
     * Stores the label map.
     *
     * <p> The file is stored in the file store using its hash as the name. The name is then
     * written to the change set.
     *
     * @return The Hash of the stored Label file.
     *
     * @exception IOException thrown if an error occurs when trying to write the Hash-Name
     * combination, or create/delete the file.
     * @exception NoSuchAlgorithmException Indicates the algorithm cannot be found.
     */
    private Hash writeLabelFile()
    throws IOException, NoSuchAlgorithmException {
        // Written outside the store first, then moved in under its content hash. The finally block
        // removes the temp file if it is still there.
        File tempLabelFile = File.createTempFile("uc_storage", "label");
        try {
            FileUtils.assertDirectory(tempLabelFile.getParentFile());
            OutputStream output = new FileOutputStream(tempLabelFile);
            PrintWriter labelWriter = new PrintWriter(IO.writer(output, metadataCharset));
            try {
                for (Map.Entry<String,Hash>  labelEntry : labelMap.entrySet()) {
                    // One "hash=name" line per label.
                    labelWriter.println(labelEntry.getValue().toString() + VERSION_HISTORY_ENTRY_SEPARATOR + labelEntry.getKey());
                }
            }
            finally {
                labelWriter.close();
            }

            // hash the file and create it in the file store
            Hash labelHash = Hash.hashForFile(tempLabelFile, "SHA-256");
            File labelFile = fileStore.getFile(labelHash);
            IO.move(tempLabelFile, labelFile);
            
            return labelHash;
        }
        finally {
            tempLabelFile.delete();
        }
    }
    
    /**
     * Reads the label map.
     *
     * <p> The label file is looked up in the file store by the label hash of the active change
     * set.
     *
     * @exception IOException thrown if an error occurs when trying to read the label file.
     */
    private void readLabelFile()
    throws IOException {
        // Cleared first, so a change set without a label hash leaves no labels.
        labelMap.clear();
        ChangeSet changeSet = latest.get();
        if (changeSet != null) {
            Hash labelHash =  changeSet.getLabelHash();
            if (labelHash != null) {
                File labelFile = fileStore.getFile(labelHash);
                LineNumberReader labelFileReader = new LineNumberReader(IO.reader(labelFile,
                        metadataCharset));
                try {
                    String labelEntry = labelFileReader.readLine();
                    while (labelEntry != null) {
                        // A line without "=" makes indexOf return -1, and substring then throws.
                        int sep = labelEntry.indexOf(VERSION_HISTORY_ENTRY_SEPARATOR);
                        Hash hash = Hash.hashForString(labelEntry.substring(0, sep));
                        String labelName = labelEntry.substring(sep + 1);
                        labelMap.put(labelName, hash);
                        labelEntry = labelFileReader.readLine();
                    }
                }
                finally {
                    labelFileReader.close();
                }
            }
        }
    }

    /**
     * Reads the lock file into the lock list.
     *
     * @throws IOException If the file can't be read.
     */
    private void readLockFile()
    throws IOException {
        // Cleared first, so a missing lock file means no locks.
        lockList.clear();
        if (lockFile.exists()) {
            try {
                JSONArray jsonLocks = new JSONArray(IO.readTextFile(lockFile, metadataCharset));
                for (int lockIndex = 0; lockIndex < jsonLocks.length(); lockIndex++) {
                    JSONObject jsonLock = jsonLocks.getJSONObject(lockIndex);
                    lockList.add(RepositoryLock.fromJSON(this, jsonLock));
               }
            }
            catch (JSONException e) {
                throw new IOException("Unable to read repository lock file '"
                        + lockFile + "' to JSON: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the active repository locks.
     *
     * @exception IOException when unable to write locks to the lock file.
     */
    private void writeLockFile()
    throws IOException {
        FileUtils.assertDirectory(lockFile.getParentFile());
        JSONArray jsonLocks = new JSONArray();
        try {
            for (RepositoryLock lock : lockList) {
                jsonLocks.put(lock.toJSON());
            }
        }
        catch (JSONException e) {
            throw new IOException("Unable to write repository locks "
                    + "to file as JSON: " + e.getMessage());
        }

        // The whole list is rewritten each time, and the lock file listeners are notified.
        IO.writeTextFile(lockFile, jsonLocks.toString(), metadataCharset);

        lockFileChanged();
    }

    /**
    * Indexes the ChangeSet and PathEntry data.
    *
    * @param changeSet The new change set to index.
    */
    private void indexChangeSet(ChangeSet changeSet) {
        if (indexService != null) {
            try {
                // Still the old tip here; commitChangeSet updates it afterwards.
                Hash previousHash = latestHash.get();

                if (previousHash != null) {
                    // Removes only the previous change set's documents for this repository.
                    Term[] terms = { new Term("repoId", getId().toString()),
                            new Term("changeSet", previousHash.getValue()) };

                    indexService.remove(terms);
                }

                indexService.add(changeSet.getDocument());
            } catch (Exception e) {
                throw new RuntimeException("Error updating index when creating new ChangeSet.", e);
            }
        }
    }

    /**
     * Collects metadata references from the user-supplied entries or the previous change set and
     * adds the data to the supplied metadataStream.
     *
     * <p> This method is responsible for updating the supplied metadata stream for use by the
     * repository commit process. It performs this by caching references to the metadata used when
     * committing a change set. When reusing metadata from the previous change set, the ref points
     * directly to the previous change set's metadata. When a new metadata value is provided, it is
     * written to the metadata stream and the reference points towards it.
     *
     * @param entries           The user-supplied PathEntry attributes included in the ChangeSet.
     * @param prevChangeSet     The previous ChangeSet immediately preceding the new one.
     * @param metadataStream    The cumulative set of metadata for the new ChangeSet.
     * @param fileStore         The FileStore associated with the Repository.
     *
     * @return A Map containing PathEntry Strings and their associated metadata references.
     *
     * @throws IOException when writing new metadata to the supplied metadataStream.
     *
     * @see #commitChangeSet(String, String, PathEntry[], FileStoreTransaction, boolean)
     */
    private Map<String, MetadataRef> collectMetadataReferences(PathEntry[] entries,
            ChangeSet prevChangeSet, OutputStream metadataStream, FileStore fileStore)
    throws IOException {
        Map<String, MetadataRef> metadataMap = new HashMap<String, MetadataRef>();
        // Counts bytes in the new stream only. For example, new metadata of 10 and 4 bytes gets
        // offsets 0 and 10, and the next new entry starts at 14. Reused refs keep their offsets
        // into the previous metadata file.
        long currentOffset = 0;
        for (PathEntry entry :  entries) {
            byte[] bytes = entry.getEntryMetadata();

            MetadataRef metadataRef = null;
            if ((prevChangeSet != null) && prevChangeSet.hasEntry(entry.getPath())) {
                final PathEntry prevEntry = prevChangeSet.getEntry(entry.getPath());
                // Lengths are compared first, so bytes are fetched only when they could match.
                if (prevEntry.getMetadataLength() == bytes.length) {
                    // see if the previous entry has the same metadata
                    byte[] prevBytes = fileStore.getFileBytes(prevEntry.getMetadataHash(),
                            prevEntry.getMetadataOffset(), prevEntry.getMetadataLength());
                    if (Arrays.equals(bytes, prevBytes)) {
                        metadataRef = new MetadataRef(prevEntry.getMetadataHash(),
                                prevEntry.getMetadataOffset(), prevEntry.getMetadataLength());
                    }
                }
            }

            if (metadataRef == null) {
                // metadata didn't match, add new metadata to the stream
                metadataStream.write(bytes);
                // A null hash marks new metadata; createPathEntries later replaces it with the
                // change set's metadata hash.
                metadataRef = new MetadataRef(null, currentOffset, bytes.length);
                currentOffset += bytes.length;
            }

            // If a path appears twice, the later ref wins, but both byte runs stay in the stream.
            metadataMap.put(entry.getPath(), metadataRef);
        }
        return metadataMap;
    }

    /**
     * Creates an array of PathEntry objects to be added to the supplied ChangeSet based upon the
     * supplied PathEntry attributes.
     *
     * <p> Constructs PathEntry objects from the provided user-supplied attributes. Additionally,
     * if any new metadata is provided, it adds the PathEntry Strings for any new or modified
     * metadata into the supplied updatedPathList. This allows for a complete index update.
     *
     * @param changeSet         The new ChangeSet.
     * @param entries           The user-provided changeset PathEntry attributes.
     * @param prevChangeSet     The previous ChangeSet immediately preceding the new one.
     * @param metadataMap       Map containing a list of MetadataRef objects associated with their
     *                          corresponding PathEntry Strings.
     * @param updatedPathList   List of paths that have been modified since the last ChangeSet.
     *
     * @return An array containing the created PathEntry objects.
     *
     * @see #commitChangeSet(String, String, PathEntry[], FileStoreTransaction, boolean)
     * @see #collectMetadataReferences(PathEntry[], ChangeSet, OutputStream, FileStore)
     */
    private PathEntry[] createPathEntries(ChangeSet changeSet,
            PathEntry[] entries, ChangeSet prevChangeSet,
            Map<String, MetadataRef> metadataMap,
            List<String> updatedPathList) {
        List<PathEntry> createdEntryList = new ArrayList<PathEntry>();
        for (PathEntry entry : entries) {
            MetadataRef metadataRef = metadataMap.get(entry.getPath());
            // Computed before the hash is replaced. A null hash never equals the previous one, so
            // new metadata always increments the version.
            int version = getVersion(prevChangeSet, entry, metadataRef);

            // Bump or inherit metadata hash.
            if (metadataRef.getMetadataHash() == null) {
                // Bump hash if metadata has changed.
                metadataRef = new MetadataRef(
                        changeSet.getMetadataHash(),
                        metadataRef.getMetadataOffset(),
                        metadataRef.getMetadataLength());
                updatedPathList.add(entry.getPath());
            }

            // Create path entry.
            PathEntry createdEntry = PathEntry.createForChangeSetCommit(
                    entry, changeSet, version, metadataRef);
            createdEntryList.add(createdEntry);
        }
        return createdEntryList.toArray(new PathEntry[createdEntryList.size()]);
    }

    /**
     * Gets or generates the change set version number for the supplied PathEntry object.
     *
     * @param prevChangeSet     The ChangeSet immediately preceding the one being created.
     * @param entry             The PathEntry being committed.
     * @param metadataRef       The reference to the PathEntry's metadata.
     *
     * @return An integer representing the version number for the PathEntry.
     */
    private int getVersion(ChangeSet prevChangeSet, PathEntry entry, MetadataRef metadataRef) {
        // New paths start at 1. For example, previous version 3 becomes 4 if content or metadata
        // changed, and stays 3 otherwise.
        int version = 1;
        if (prevChangeSet != null) {
            PathEntry prevEntry = prevChangeSet.getEntry(entry.getPath());
            if (prevEntry != null) {
                version = prevEntry.getVersion();

                // If the content or metadata have changed, increment.
                if (!ObjectUtil.isEqual(prevEntry.getContentHash(), entry.getContentHash()) ||
                        !ObjectUtil.isEqual(prevEntry.getMetadataHash(), metadataRef.getMetadataHash())) {
                    version++;
                }
            }
        }
        return version;
    }

    private com.torrotix.vfs.cluster.RepositoryLock acquireClusterLock(String acquirerName) {
        com.torrotix.vfs.cluster.RepositoryLock lock = null;
        // Without cluster locking this returns null, and callers release only a non-null lock.
        if (clusterLocking != null) {
            lock = clusterLocking.acquireLock(id, acquirerName);
        }
        
        return lock;
    }

    public void tipFileChanged() {
        // Called after every tip file write.
        for (RepositoryChangesListener listener : repositoryChangesListeners) {
            listener.tipFileChanged(id);
        }
    }

    public void lockFileChanged() {
        for (RepositoryChangesListener listener : repositoryChangesListeners) {
            listener.lockFileChanged(id);
        }
    }

    @Override
    public void onTipFileChanged() throws IOException {
        synchronized (this) {
            // Rereads the tip, labels and locks under the monitor. If the tip file no longer
            // exists, in-memory state is left as it was.
            init();
        }
    }

    @Override
    public void onLockFileChanged() throws IOException {
        synchronized (this) {
            // Replaces the in-memory locks with those in the lock file.
            readLockFile();
        }
    }
}
