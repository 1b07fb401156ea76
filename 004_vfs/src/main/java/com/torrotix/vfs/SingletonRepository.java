package com.torrotix.vfs;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.locking.LockConflictException;
import com.torrotix.vfs.locking.RepositoryLock;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.store.NoReferencesOnRemovalException;
import com.torrotix.vfs.store.TransactionException;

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

    // attributes
    private static final Logger log = Logger.getLogger(SingletonRepository.class);
    private static final String VERSION_HISTORY_ENTRY_SEPARATOR = "=";
    private final UUID id;
    private final File tipFile;
    private final File lockFile;
    private final FileStore fileStore;
    private final IndexService indexService;
    private final HashReferenceTracker refTracker;
    // shared resources configuration
    private final Charset metadataCharset = Charset.forName("UTF-8");

    private final AtomicReference<ChangeSet> latest = new AtomicReference<ChangeSet>();
    private final AtomicReference<Hash> latestHash = new AtomicReference<Hash>();
    private final Map<String, Hash> labelMap = new HashMap<String, Hash>();
    private final List<RepositoryLock> lockList = new LinkedList<RepositoryLock>();

    /**
     * Constructor.
     *
     * @param id Repository id.
     * @param tipFile The file that stores the active change set hash.
     * @param lockFile The file that stores the active locks.
     * @param fileStore The file store.
     * @param indexService The index service to store/remove PathEntry documents to and from the
     *                     index.
     * @param refTracker Maintains and combines the external and internal reference counts for each
     *                   Hash contained within this Repository.
     */
    SingletonRepository(UUID id, File tipFile, File lockFile, FileStore fileStore,
            IndexService indexService, HashReferenceTracker refTracker) {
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
    }

    /**
     * Initializes the repository.
     *
     * @throws IOException when unable to read repository data.
     */
    void init() throws IOException {
        if (tipFile.exists()) {
            readTipFile();
            readLabelFile();
            readLockFile();
        }
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @Override
    public ChangeSet getLatestChangeSet() {
        return this.latest.get();
    }

    @Override
    public Hash getLatestHash() {
        return this.latestHash.get();
    }

    @Override
    public String[] getLabels() {
        return this.labelMap.keySet().toArray(new String[0]);
    }

    @Override
    public ChangeSet getChangeSetByLabel(String labelName)
            throws FileNotFoundException, IOException {

        ChangeSet changeSet = null;
        Hash hash = this.labelMap.get(labelName);
        if (hash != null) {
            changeSet = getChangeSetByHash(hash);
        }

        return changeSet;
    }

    @Override
    public ChangeSet getChangeSetByHash(Hash hash)
            throws FileNotFoundException, IOException {

        ChangeSet changeSet = null;
        if (hash != null) {
            if (hash.equals(this.latestHash.get())) {
                changeSet = this.latest.get();
            }
            else {
                changeSet = readChangeSetFromFile(hash);
            }
        }

        return changeSet;
    }

    @Override
    public Hash commitChangeSet(String user, String comment, PathEntry[] entries,
            FileStoreTransaction txn) throws NoSuchAlgorithmException, IOException,
            LockConflictException, TransactionException {

        return commitChangeSet(user, comment, entries, txn, false);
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
     * @param isLabelCommit Whether this commit records a label change; if so the label file is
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
    private Hash commitChangeSet(String user, String comment, PathEntry[] entries,
            FileStoreTransaction txn, boolean isLabelCommit) throws NoSuchAlgorithmException,
            IOException, LockConflictException, TransactionException {

        if (StringUtil.isEmpty(user)) {
            throw new IllegalArgumentException("ChangeSet user is required");
        }

        ChangeSet changeSet = null;
        ByteArrayOutputStream metadataStream = new ByteArrayOutputStream();

        // make note of these data to prevent change during changeset commit
        synchronized (this) {
            ChangeSet lastChangeSet = getLatestChangeSet();
            long time = System.currentTimeMillis();

            Map<String, MetadataRef> metadataMap =
                    collectMetadataReferences(entries, lastChangeSet, metadataStream, this.fileStore);

            for (Map.Entry<String, MetadataRef> metadataEntry : metadataMap.entrySet()) {
                if (metadataEntry.getValue().getMetadataHash() == null) {
                    if (isPathLockable(metadataEntry.getKey(), user, false)) {
                        String msg = "Unable to commit change set because '" +
                            metadataEntry.getKey() + "' is currently locked by another user.";
                        throw new LockConflictException(msg);
                    }
                }

            }

            Metadata metadata = new ByteArrayMetadata(metadataStream.toByteArray());
            Hash metadataHash = metadata.getHash();

            Hash parentHash = this.latestHash.get();
            Hash labelHash = null;
            if (this.latest.get() != null) {
                labelHash = this.latest.get().getLabelHash();
            }

            // commit the file store transaction BEFORE writing changeset data
            if (txn != null) {
                txn.commit();
            }

            boolean changeSetCommitted = false;
            try {
                if (isLabelCommit) {
                    labelHash = writeLabelFile();
                }

                // must set the ChangeSet hash before indexing
                changeSet = new ChangeSet(getId(), parentHash, user, time, comment, metadataHash,
                        null, labelHash);

                List<String> updatedPathList = new LinkedList<String>();
                PathEntry[] newEntries = createPathEntries(changeSet, entries, lastChangeSet,
                        metadataMap, updatedPathList);

                changeSet.setEntries(newEntries);

                Hash hash = writeChangeSetToFile(changeSet, metadata);
                changeSet.setHash(hash);

                indexChangeSet(changeSet);

                if (this.indexService != null && !updatedPathList.isEmpty()) {
                    try {
                        String repositoryId = getId().toString();

                        for (String pathToIndex : updatedPathList) {
                            if (lastChangeSet != null && lastChangeSet.getEntry(pathToIndex) != null) {
                                //Remove the last change set from the index.
                                Term[] terms = new Term[] {
                                    new Term("repoId", repositoryId),
                                    new Term("changeSet", lastChangeSet.getHash().getValue()),
                                    new Term("path", pathToIndex)
                                };

                                this.indexService.remove(terms);
                            }

                            this.indexService.add(changeSet.getEntry(pathToIndex).getDocument());
                        }
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Error updating index when creating new " +
                            "ChangeSet.", e);
                    }
                }

                this.latestHash.set(hash);
                this.latest.set(changeSet);
                writeTipFile();

                if (!isLabelCommit) {
                    // update the HashReferenceTracker for the new ChangeSet
                    updateReferenceCounts(changeSet, lastChangeSet);
                }

                changeSetCommitted = true;
            }
            finally {
                if (!changeSetCommitted) {
                    // rollback the FileStoreTransaction if there was a problem writing
                    // changeset data to disk.
                    if (txn != null) {
                        txn.rollback();
                    }
                }
            }
        }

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

        ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);

        //Add metadata hash reference to new change set.
        if (changeSet.getMetadataHash() != null) {
            this.refTracker.add(changeSet.getMetadataHash(), changeSetRef);
        }

        //Add label hash reference to new change set.
        if (changeSet.getLabelHash() != null) {
            this.refTracker.add(changeSet.getLabelHash(), changeSetRef);
        }

        //Add path entry references to new change set.
        for (PathEntry pathEntry : changeSet.getEntries()) {

            Hash contentHash = pathEntry.getContentHash();

            if (contentHash != null) {
                this.refTracker.add(contentHash, changeSetRef);
            }
        }
    }

    @Override
    public void labelChangeSet(String name, Hash hash, String user, String comment)
            throws IOException {

        if (StringUtil.isEmpty(name)) {
            throw new IllegalArgumentException("Label name is required");
        }
        if (hash == null) {
            throw new IllegalArgumentException("Hash to label is required");
        }

        // confirm that the hash can be found, and place it into the label map.
        synchronized (this.labelMap) {
            try {
                getChangeSetByHash(hash);
            }
            catch (FileNotFoundException e) {
                throw new IllegalArgumentException(e.getMessage());
            }

            this.labelMap.put(name, hash);

            // attempt to commit the change set - if unsuccessful, clean up the label map
            try {
                // labels are intended to reference an existing ChangeSet and have no
                // meaning beyond that. Because no content or metadata is changing,
                // change set cannot create a lock conflict.
                synchronized (this) {
                    commitChangeSet(user, comment, this.latest.get().getEntries(), null, true);
                }
            }
            catch (Exception e) {
                this.labelMap.remove(name);
                throw new IOException(e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public RepositoryLock[] getLocks() {
        return this.lockList.toArray(new RepositoryLock[0]);
    }

    @Override
    public RepositoryLock getLock(UUID lockId) {
        RepositoryLock matchingLock = null;

        for (RepositoryLock lock : getLocks()) {
            if (lock.getId().equals(lockId)) {
                matchingLock = lock;
                break;
            }
        }

        return matchingLock;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized RepositoryLock acquireLock(String user, String[] paths,
            boolean cascading) throws LockConflictException, IOException {

        for (String path : paths) {
            if (isPathLockable(path, user, cascading)) {
                throw new LockConflictException("Path '" + path + "' conflicts with an existing " +
                    "lock.");
            }
        }

        RepositoryLock lock = new RepositoryLock(UUID.randomUUID(), this.getId(), user, paths,
                cascading);
        this.lockList.add(lock);
        writeLockFile();

        return lock;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean releaseLock(RepositoryLock lock) {
        return this.lockList.remove(lock);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteChangeSetFileReferences(Hash hash)
            throws FileNotFoundException, IOException, NoSuchAlgorithmException {

        ChangeSet changeSet = this.getChangeSetByHash(hash);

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

        if (changeSet == null) {
            throw new IllegalArgumentException("Change set not cannot be null.");
        }

        Set<Hash> deletedHashes = new HashSet<Hash>();
        ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);

        for (PathEntry pathEntry : changeSet.getEntries()) {

            Hash contentHash = pathEntry.getContentHash();

            if (contentHash != null && !deletedHashes.contains(contentHash)) {

                if (log.isDebugEnabled()) {
                    this.log.debug("Removing reference to " + pathEntry.getPath());
                }

                deletedHashes.add(contentHash);

                try {
                    this.refTracker.remove(contentHash, changeSetRef);
                }
                catch (NoReferencesOnRemovalException e) {
                    this.log.warn(e);
                }
            }
        }
    }

    @Override
    public synchronized void deleteAllChangeSets()
            throws FileNotFoundException, IOException, NoSuchAlgorithmException {

        boolean debugLog = this.log.isDebugEnabled();
        ChangeSet changeSet = getLatestChangeSet();

        while (changeSet != null) {

            if (debugLog) {
                this.log.debug("Deleting change set '" + changeSet.getHash() + "'");
            }

            ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);

            if (changeSet.getMetadataHash() != null) {
                if (debugLog) {
                    this.log.debug("Deleting metadata '" + changeSet.getMetadataHash() + "'");
                }

                try {
                    this.refTracker.remove(changeSet.getMetadataHash(), changeSetRef);
                }
                catch (NoReferencesOnRemovalException e) {
                    this.log.warn(e);
                }
            }

            if (changeSet.getLabelHash() != null) {

                if (debugLog) {
                    this.log.debug("Deleting label'" + changeSet.getLabelHash() + "'");
                }

                try {
                    this.refTracker.remove(changeSet.getLabelHash(), changeSetRef);
                }
                catch (NoReferencesOnRemovalException e) {
                    this.log.warn(e);
                }
            }

            if (debugLog) {
                this.log.debug("Deleting change set file references");
            }

            deleteChangeSetFileReferences(changeSet);

            Hash changeSetHash = changeSet.getHash();

            if (changeSetHash != null) {
                File changeSetFile = this.fileStore.getFile(changeSet.getHash());

                if (changeSetFile != null && changeSetFile.exists()) {
                    changeSetFile.delete();
                }
            }

            //Set change set to parent so we can go up the history
            Hash parentHash = changeSet.getParentHash();
            if (parentHash == null) {
                changeSet = null;
            }
            else {
                // ensure that an exception is thrown when the parent change set is missing
                changeSet = getChangeSetByHash(parentHash);
            }
        }

        this.latest.set(null);
        this.latestHash.set(null);
        this.labelMap.clear();
        this.lockList.clear();

        IO.delete(this.tipFile);
        IO.delete(this.lockFile);
    }

    /**
     * Deletes the repository and its locks and undoes any changes associated with it.
     *
     * @throws FileNotFoundException thrown if a change set file in the tracker is missing.
     * @throws IOException if a read or IOexception occurs.
     * @throws NoSuchAlgorithmException Indicates the algorithm cannot be found.
     */
    synchronized void delete() throws FileNotFoundException, IOException,
            NoSuchAlgorithmException {

        deleteAllChangeSets();
    }

    @Override
    public void close() {
    }

    @Override
    public ClientRepository toClientObject() {

        Hash latestHash = this.getLatestHash();
        ClientRepository data = new InternalRepositoryData(this.getId().toString(),
                latestHash == null ? null : latestHash.toString());
        return data;
    }

    // - private

    /**
     * Determines whether the supplied path conflicts with a lock held by another user. The path
     * conflicts if it equals a locked path, if it lies below the path of a cascading lock, or if
     * cascading is requested and a locked path lies below it.
     *
     * @param path          The path to check for conflict.
     * @param user          The user associated with the supplied path.
     * @param cascading     Allow cascading implicit children.
     *
     * @return True if the paths conflict and false otherwise.
     */
    synchronized boolean isPathLockable(String path, String user, boolean cascading) {

        boolean locked = false;

        for (RepositoryLock lock : this.lockList) {

            if (!lock.getOwner().equals(user)) {

                for (String lockedPath : lock.getPaths()) {

                    //If the paths are the same then return true.
                    if (lockedPath.equals(path)) {
                        locked = true;
                    }
                    else {
                        //If the lock has a cascading path, see if the specified path is a child of it.
                        //If it is, return true.
                        if (lock.isCascading() && path.startsWith(lockedPath)) {
                            locked = true;
                        }
                        else {
                            //If the specified path has a cascading path, see if the lock is a child
                            //of it. If it is, return true.
                            if (cascading && lockedPath.startsWith(path)) {
                                locked = true;
                            }
                        }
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
    ChangeSet readChangeSetFromFile(Hash hash) throws IOException {

        ChangeSet changeSet = null;

        File changeSetFile = this.fileStore.getFile(hash);
        if (changeSetFile != null && changeSetFile.exists()) {
            try {
                JSONObject json = new JSONObject(IO.readTextFile(changeSetFile, this.metadataCharset));
                changeSet = ChangeSet.fromJSON(json, this.fileStore);
            }
            catch (JSONException e) {
                throw new IOException("Unable to restore ChangeSet from '" + changeSetFile +
                        "' to JSON: " + e.getMessage());
            }

            changeSet.setHash(hash);
        }
        else {
            throw new FileNotFoundException("Change Set file not found in file store for " +
                    "hash " + hash);
        }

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

        File metadataFile = this.fileStore.getFile(metadata.getHash());
        IO.copy(metadata.getInputStream(), metadataFile);

        String content = null;
        try {
            content = changeSet.toJSON().toString();
        }
        catch (JSONException e) {
            throw new IOException("Unable to create JSON for storage for change set: " +
                    e.getMessage());
        }

        Hash hash = Hash.hashForStringContent(content, "SHA-256");

        File changeSetFile = this.fileStore.getFile(hash);
        IO.writeTextFile(changeSetFile, content, this.metadataCharset);

        return hash;
    }

    /**
     * Reads and stores the active change set.
     *
     * @exception IOException thrown if the tip file does not exist (missing) or an error occurs
     * when trying to read from it..
     */
    private void readTipFile() throws IOException {
        Hash tipHash = Hash.hashForString(IO.readTextFile(this.tipFile, this.metadataCharset));
        ChangeSet tipChangeSet = getChangeSetByHash(tipHash);
        if (tipChangeSet == null) {
            throw new IOException("Tip file for repository " + getId() + " contains a " +
                "reference to a ChangeSet that was not found in file storage: " + tipHash);
        }

        this.latestHash.set(tipHash);
        this.latest.set(tipChangeSet);
    }

    /**
     * Writes the active change set.
     *
     * @exception IOException when unable to write the ChangeSet.
     */
    private void writeTipFile() throws IOException {
        FileUtils.assertDirectory(this.tipFile.getParentFile());
        IO.writeTextFile(this.tipFile, this.latestHash.get().toString(), this.metadataCharset);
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
    private Hash writeLabelFile() throws IOException, NoSuchAlgorithmException {
        File tempLabelFile = File.createTempFile("uc_storage", "label");
        try {
            FileUtils.assertDirectory(tempLabelFile.getParentFile());
            OutputStream output = new FileOutputStream(tempLabelFile);
            PrintWriter labelWriter = new PrintWriter(IO.writer(output, this.metadataCharset));
            try {
                for (Map.Entry<String, Hash> labelEntry : this.labelMap.entrySet()) {
                    labelWriter.println(labelEntry.getValue().toString() +
                            VERSION_HISTORY_ENTRY_SEPARATOR + labelEntry.getKey());
                }
            }
            finally {
                labelWriter.close();
            }

            Hash labelHash = Hash.hashForFile(tempLabelFile, "SHA-256");
            File labelFile = this.fileStore.getFile(labelHash);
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
    private void readLabelFile() throws IOException {
        this.labelMap.clear();

        ChangeSet changeSet = this.latest.get();
        if (changeSet != null) {
            Hash labelHash = changeSet.getLabelHash();
            if (labelHash != null) {
                // read the stored label file into the label map
                File labelFile = this.fileStore.getFile(labelHash);

                LineNumberReader labelFileReader = new LineNumberReader(IO.reader(labelFile,
                        this.metadataCharset));
                try {
                    String labelEntry = labelFileReader.readLine();
                    while (labelEntry != null) {
                        int sep = labelEntry.indexOf(VERSION_HISTORY_ENTRY_SEPARATOR);
                        Hash hash = Hash.hashForString(labelEntry.substring(0, sep));

                        String labelName = labelEntry.substring(sep+1);

                        this.labelMap.put(labelName, hash);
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
     * Reads the active repository locks.
     *
     * @exception IOException when unable to read locks from the lock file.
     */
    private void readLockFile() throws IOException {

        this.lockList.clear();

        if (this.lockFile.exists()) {
            try {
                JSONArray jsonLocks = new JSONArray(IO.readTextFile(this.lockFile,
                        this.metadataCharset));

                for (int lockIndex = 0; lockIndex < jsonLocks.length(); lockIndex++) {
                    JSONObject jsonLock = jsonLocks.getJSONObject(lockIndex);
                    this.lockList.add(RepositoryLock.fromJSON(this, jsonLock));
                }
            }
            catch (JSONException e) {
                throw new IOException("Unable to read repository lock file '" +
                        this.lockFile + "' to JSON: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the active repository locks.
     *
     * @exception IOException when unable to write locks to the lock file.
     */
    private void writeLockFile() throws IOException {
        FileUtils.assertDirectory(this.lockFile.getParentFile());
        JSONArray jsonLocks = new JSONArray();

        try {
            for (RepositoryLock lock : this.lockList) {
                jsonLocks.put(lock.toJSON());
            }
        }
        catch (JSONException e) {
            throw new IOException("Unable to write repository locks to file as JSON: " +
                e.getMessage());
        }

        IO.writeTextFile(this.lockFile, jsonLocks.toString(), this.metadataCharset);
    }

    /**
    * Indexes the ChangeSet and PathEntry data.
    *
    * @param changeSet The new change set to index.
    */
    private void indexChangeSet(ChangeSet changeSet) {
        if (this.indexService != null) {
            try {
                //Remove the last change set from the index.
                Hash previousHash = this.latestHash.get();
                if (previousHash != null) {

                    Term[] terms = new Term[] {
                        new Term("repoId", getId().toString()),
                        new Term("changeSet", previousHash.getValue())
                    };

                    this.indexService.remove(terms);
                }

                //Index the new change set.
                this.indexService.add(changeSet.getDocument());
            }
            catch (Exception e) {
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
        long currentOffset = 0L;

        for (PathEntry entry : entries) {
            byte[] bytes = entry.getEntryMetadata();
            //Determine if we need to write new metadata for this entry or point back to previous
            //metadata if the previous version of this entry (if any) match up.
            MetadataRef metadataRef = null;

            if (prevChangeSet != null && prevChangeSet.hasEntry(entry.getPath())) {
                PathEntry prevEntry = prevChangeSet.getEntry(entry.getPath());
                if (prevEntry.getMetadataLength() == bytes.length) {
                    //The lengths match up, now check the actual metadata.
                    byte[] prevBytes = fileStore.getFileBytes(prevEntry.getMetadataHash(),
                        prevEntry.getMetadataOffset(), prevEntry.getMetadataLength());

                    if (Arrays.equals(bytes, prevBytes)) {
                        //Metadata from the previous changeset matches, reference existing metadata.
                        metadataRef = new MetadataRef(prevEntry.getMetadataHash(),
                            prevEntry.getMetadataOffset(), prevEntry.getMetadataLength());
                    }
                }
            }

            if (metadataRef == null) {
                //Create a new metadata entry if there was no match with the previous changeset.
                metadataStream.write(bytes);
                metadataRef = new MetadataRef(null, currentOffset, bytes.length);
                currentOffset = currentOffset + bytes.length;
            }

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
    private PathEntry[] createPathEntries(ChangeSet changeSet, PathEntry[] entries,
            ChangeSet prevChangeSet, Map<String, MetadataRef> metadataMap,
            List<String> updatedPathList) {

        List<PathEntry> createdEntryList = new ArrayList<PathEntry>();
        for (PathEntry entry : entries) {
            MetadataRef metadataRef = metadataMap.get(entry.getPath());
            int version = getVersion(prevChangeSet, entry, metadataRef);

            if (metadataRef.getMetadataHash() == null) {
                //This is a newly added or modified entry, update the metadata ref to use
                //the current change set's hash.
                metadataRef = new MetadataRef(changeSet.getMetadataHash(),
                    metadataRef.getMetadataOffset(), metadataRef.getMetadataLength());

                updatedPathList.add(entry.getPath());
            }

            PathEntry createdEntry = PathEntry.createForChangeSetCommit(entry, changeSet,
                version, metadataRef);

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

        int version = 1;
        if (prevChangeSet != null) {
            PathEntry prevEntry = prevChangeSet.getEntry(entry.getPath());
            if (prevEntry != null) {
                version = prevEntry.getVersion();
                if (!ObjectUtil.isEqual(prevEntry.getContentHash(), entry.getContentHash()) ||
                        !ObjectUtil.isEqual(prevEntry.getMetadataHash(), metadataRef.getMetadataHash())) {
                    version = version + 1;
                }
            }
        }

        return version;
    }
}
