package com.torrotix.vfs;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.logging.LogUtil;
import com.torrotix.vfs.cluster.RepositoryLock;
import com.torrotix.vfs.cluster.RepositoryLocking;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.locking.LockConflictException;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.HashReferenceTracker;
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
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class Repository
implements ServerObject {
    /*----------------------------
     * Class Variables
     *----------------------------*/
    private static final Logger log = Logger.getLogger(Repository.class);
    
    private final static String VERSION_HISTORY_ENTRY_SEPARATOR = "=";
    
    /*----------------------------
     * Instance Variables
     *----------------------------*/
    private final UUID id;
    
    private final File tipFile;
    
    private final FileStore fileStore;
    
    private final IndexService indexService;
    
    private final HashReferenceTracker refTracker;
    
    private final RepositoryLocking clusterLocking;
    
    private final Charset metadataCharset = Charset.forName("UTF-8");

    private final AtomicReference<ChangeSet> latest = new AtomicReference<ChangeSet>();
    
    private final AtomicReference<Hash> latestHash = new AtomicReference<Hash>();
    
    // maps labels to hashes referencing labeled changesets
    private final Map<String, Hash> labelMap = new HashMap<String, Hash>();

    /*----------------------------
     * Constructor
     *----------------------------*/
    Repository(UUID id, File tipFile, FileStore fileStore, IndexService indexService,
            final HashReferenceTracker refTracker, RepositoryLocking clusterLocking) {
        Check.nonNull(id, "id");
        Check.nonNull(tipFile, "tip file");
        Check.nonNull(fileStore, "file store");
        
        this.id = id;
        this.tipFile = tipFile;
        this.fileStore = fileStore;
        this.indexService = indexService;
        this.refTracker = refTracker;
        this.clusterLocking = clusterLocking;
    }

    /**
     * Attempts to load the repository tip file from the specified tip file.
     * @throws IOException
     */
    void init()
    throws IOException {
        if (tipFile.exists()) {
            readTipFile();
            readLabelFile();
        }
    }
    
    public UUID getId() {
        return id;
    }

    public ChangeSet getLatestChangeSet() {
        return latest.get();
    }
    
    public Hash getLatestHash() {
        return latestHash.get();
    }

    /**
     * @return the label names
     */
    public String[] getLabels() {
        return labelMap.keySet().toArray(new String[0]);
    }

    /**
     * @param labelName
     * @return changeset, returns null if not found
     */
    public ChangeSet getChangeSetByLabel(String labelName)
    throws FileNotFoundException, IOException {
        ChangeSet changeSet = null;
        Hash hash = labelMap.get(labelName);
        if (hash != null) {
            changeSet = getChangeSetByHash(hash);
        }
        return changeSet;
    }
    
    public ChangeSet getChangeSetByHash(Hash hash)
    throws FileNotFoundException, IOException {
        ChangeSet changeSet = null;

        if (hash != null) {
            if (hash.equals(latestHash.get())) {
                changeSet = latest.get();
            }
            else {
                changeSet = readChangeSetFromFile(hash);
            }
        }
        
        return changeSet;
    }

    public Hash commitChangeSet(String user, String comment, PathEntry[] entries,
            FileStoreTransaction txn)
    throws NoSuchAlgorithmException, IOException, LockConflictException, TransactionException {
        RepositoryLock lock = acquireClusterLock(user);
        try {
            return commitChangeSet(lock, user, comment, entries, txn, false);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    public void labelChangeSet(String name, Hash hash, String user, String comment)
    throws IOException {
        if (StringUtil.isEmpty(name)) {
            throw new IllegalArgumentException("Label name is required");
        }
        if (hash == null) {
            throw new IllegalArgumentException("Hash to label is required");
        }
        
        // throws FileNotFoundException if not found
        try {
            getChangeSetByHash(hash);
        }
        catch (FileNotFoundException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }

        RepositoryLock lock = acquireClusterLock(user);
        try {
            labelMap.put(name, hash);
            commitChangeSet(lock, user, comment, latest.get().getEntries(), null, true);
        }
        catch (Exception ex) {
            labelMap.remove(name);
            throw new IOException(ex);
        }
        finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
    
    public void deleteChangeSetFileReferences(Hash hash)
    throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        ChangeSet changeSet = getChangeSetByHash(hash);
        if (changeSet == null) {
            throw new IllegalArgumentException("Change set not found for " + hash);
        }

        Set<Hash> deletedHashes = new HashSet<Hash>();
        ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);
        for (PathEntry pathEntry : changeSet.getEntries()) {
            Hash contentHash = pathEntry.getContentHash();
            if (contentHash != null && !deletedHashes.contains(contentHash)) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing reference to " + pathEntry.getPath());
                }
                deletedHashes.add(contentHash);
                refTracker.remove(contentHash, changeSetRef);
            }
        }
    }
    
    public void deleteAllChangeSets()
    throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        RepositoryLock lock = acquireClusterLock("delete");

        try {
            boolean debugLog = log.isDebugEnabled();
            ChangeSet changeSet = getLatestChangeSet();
            while (changeSet != null) {
                if (debugLog) {
                    log.debug("Deleting change set '" + changeSet.getHash() + "'");
                }
                ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);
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
                if (debugLog) {
                    log.debug("Deleting change set file references");
                }
                deleteChangeSetFileReferences(changeSet);
                Hash parentHash = changeSet.getParentHash();
                changeSet = parentHash == null ? null : getChangeSetByHash(parentHash);
            }
    
            latest.set(null);
            latestHash.set(null);
            labelMap.clear();
            IO.delete(tipFile);
        }
        finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
    
    public ClientRepository toClientObject() {
        Hash latestHash = getLatestHash();
        ClientRepository data = new InternalRepositoryData(
                getId().toString(), latestHash == null ? null : latestHash.toString());
        return data;
    }
    
    /**
     * Removes all changesets and file references related to this repository
     */
    void delete()
    throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        deleteAllChangeSets();
    }
    
    /**
     * Commits a new change set, or a label-only change set if isLabel is set,
     * while the given cluster lock is held.
     */
    private Hash commitChangeSet(RepositoryLock lock, String user, String comment, PathEntry[] entries,
            FileStoreTransaction txn, boolean isLabel)
    throws NoSuchAlgorithmException, IOException, LockConflictException, TransactionException {
        if (StringUtil.isEmpty(user)) {
            throw new IllegalArgumentException("ChangeSet user is required");
        }
        
        ChangeSet changeSet = null;
        
        ByteArrayOutputStream metadataStream = new ByteArrayOutputStream();
        ChangeSet lastChangeSet = getLatestChangeSet();
        long time = System.currentTimeMillis();
        
        // Set the path entries metadata and collected related metadata references.
        Map<String, MetadataRef> metadataMap =
                collectMetadataReferences(
                        entries, lastChangeSet, metadataStream, fileStore);

        // build a metadata file object
        Metadata metadata = new ByteArrayMetadata(metadataStream.toByteArray());
        Hash metadataHash = metadata.getHash();
        Hash parentHash = latestHash.get();
        Hash labelHash = null;
        if (latest.get() != null) {
            labelHash = latest.get().getLabelHash();
        }
        
        if (txn != null) {
            txn.commit();
        }
        
        boolean changeSetCommitted = false;
        try {
            if (isLabel) {
                labelHash = writeLabelFile();
            }
            
            changeSet = new ChangeSet(getId(), parentHash, user, time, 
                    comment, metadataHash, null, labelHash);

            // Create new PathEntry objects for the new change set
            
            List<String> updatedPathList = new LinkedList<String>();
            
            PathEntry[] newEntries =
                    createPathEntries(
                            changeSet, entries, lastChangeSet, metadataMap, updatedPathList);
            
            changeSet.setEntries(newEntries);

            Hash hash = writeChangeSetToFile(changeSet, metadata);
            changeSet.setHash(hash);
            
            // Update index. Must be done before changing 'latestHash' because
            // indexChangeSet() uses it to remove old documents from the index.
            
            indexChangeSet(changeSet);
            
            // Update index only if anything has been updated
            
            if (indexService != null && !updatedPathList.isEmpty()) {
                try {
                    String repositoryId = getId().toString();
                    
                    for (String pathToIndex : updatedPathList) {
                        if (lastChangeSet != null && lastChangeSet.getEntry(pathToIndex) != null) {
                            // Remove previous version from the index
                            
                            Term[] terms = new Term[] {
                                    new Term("repoId", repositoryId),
                                    new Term("changeSet", lastChangeSet.getHash().getValue()),
                                    new Term("path", pathToIndex)
                            };
                            
                            indexService.remove(terms);
                        }
                        
                        // Create index document for this path
                        
                        indexService.add(changeSet.getEntry(pathToIndex).getDocument());
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("Error updating index when creating new ChangeSet.", e);
                }
            }

            latestHash.set(hash);
            latest.set(changeSet);
            writeTipFile();
            
            if (!isLabel) {
                updateReferenceCounts(changeSet);
            }
            
            changeSetCommitted = true;
        }
        finally {
            // Only rollback if there was an exception and a transaction was given
            if (!changeSetCommitted && txn != null) {
                txn.rollback();
            }
        }
        return changeSet.getHash();
    }
    
    /**
     * Removes all file references for the change set.
     * This method does NOT remove any metadata or label files.
     * @param changeSet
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
                    log.debug("Removing reference to " + pathEntry.getPath());
                }
                deletedHashes.add(contentHash);
                refTracker.remove(contentHash, changeSetRef);
            }
        }
    }

    /**
     * Reads a change set and all path entries
     * @param hash
     * @return the resurrected change set
     */
    ChangeSet readChangeSetFromFile(Hash hash)
    throws IOException {
        ChangeSet changeSet = null;
        
        File changeSetFile = fileStore.getFile(hash);

        if (changeSetFile != null && changeSetFile.exists()) {
            try {
                JSONObject json = new JSONObject(IO.readTextFile(changeSetFile, metadataCharset));
                changeSet = ChangeSet.fromJSON(json, fileStore);
            }
            catch (JSONException e) {
                throw new IOException("Unable to restore ChangeSet from '" + changeSetFile +
                        "' to JSON: " + e.getMessage());
            }
            
            changeSet.setHash(hash);
        }
        else {
            throw new FileNotFoundException(
                    "Change Set file not found in file store for hash " + hash);
        }
        
        return changeSet;
    }
    
    /**
     * Adds a change set to the file store
     * @param changeSet
     */
    Hash writeChangeSetToFile(ChangeSet changeSet, Metadata metadata)
    throws IOException, NoSuchAlgorithmException {
        // copy the metadata file to file store
        File metadataFile = fileStore.getFile(metadata.getHash());
        IO.copy(metadata.getInputStream(), metadataFile);
        
        // serialize the change set to the file
        String content = null;
        try {
            content = changeSet.toJSON().toString();
        }
        catch (JSONException e) {
            throw new IOException("Unable to create JSON for storage for change set: " +
                    e.getMessage());
        }
        
        // write change set file to storage
        Hash hash = Hash.hashForStringContent(content, "SHA-256");
        File changeSetFile = fileStore.getFile(hash);
        IO.writeTextFile(changeSetFile, content, metadataCharset);
        
        return hash;
    }
    
    /**
     * Reads the "tip" file and sets the 'latest' ChangeSet.
     * @throws IOException
     */
    private void readTipFile()
    throws IOException  {
        Hash tipHash = Hash.hashForString(IO.readTextFile(tipFile, metadataCharset));
        ChangeSet tipChangeSet = getChangeSetByHash(tipHash);
        if (tipChangeSet == null) {
            // not really expecting this scenario. Tip file should always reference a
            // valid change set.
            throw new IOException("Tip file for repository " + getId() + 
                    " contains a reference to a ChangeSet that was not found in file storage: " + tipHash);
        }
        
        latestHash.set(tipHash);
        latest.set(tipChangeSet);
    }
    
    /**
     * Updates the tip file with the latest hash
     * @throws IOException
     */
    private void writeTipFile()
    throws IOException {
        FileUtils.assertDirectory(tipFile.getParentFile());

        // write the hash to the tip file
        IO.writeTextFile(tipFile, latestHash.get().toString(), metadataCharset);
    }
    
    /**
     * Writes the label file and returns the hash of the file
     * @return
     */
    private Hash writeLabelFile()
    throws IOException, NoSuchAlgorithmException {
        File tempLabelFile = File.createTempFile("uc_storage", "label");
        try {
            FileUtils.assertDirectory(tempLabelFile.getParentFile());
            
            // write the labels to the temp file
            OutputStream output = new FileOutputStream(tempLabelFile);
            PrintWriter labelWriter = new PrintWriter(IO.writer(output, metadataCharset));
            
            try {
                // loop over existing labels and add to the new tag file
                for (Map.Entry<String, Hash> labelEntry : labelMap.entrySet()) {
                    labelWriter.println(labelEntry.getValue().toString() + VERSION_HISTORY_ENTRY_SEPARATOR + labelEntry.getKey());
                }
            }
            finally {
                labelWriter.close();
            }

            // generate the hash from the label file then move it into the File Store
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
     * Reads the label file of the latest change set into the labelMap.
     * @throws IOException
     */
    private void readLabelFile()
    throws IOException  {
        // clear existing list
        labelMap.clear();

        // get a reference to the label file
        ChangeSet changeSet = latest.get();
        if (changeSet == null) {
            return;
        }
        
        Hash labelHash = changeSet.getLabelHash();
        if (labelHash == null) {
            return;
        }
        File labelFile = fileStore.getFile(labelHash);

        LineNumberReader labelFileReader = new LineNumberReader(IO.reader(labelFile, metadataCharset));
        
        try {
            String labelEntry = labelFileReader.readLine();
            while (labelEntry != null) {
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

    /**
     * Deletes the previous change set's documents from the index, if present,
     * and adds the document for the new change set to the index.
     * @param changeSet
     */
    private void indexChangeSet(ChangeSet changeSet) {
        if (indexService != null) {
            try {
                // delete previous document
                // Should not be null if already exists
                Hash previousHash = latestHash.get();
                if (previousHash != null) {
                    Term[] terms = new Term[] {
                            new Term("repoId", getId().toString()),
                            new Term("changeSet", previousHash.getValue())
                    };
                    indexService.remove(terms);
                }
                
                indexService.add(changeSet.getDocument());
            }
            catch (Exception e) {
                throw new RuntimeException("Error updating index when creating new ChangeSet.", e);
            }
        }
    }
    
    /*
     * Reuses the previous metadata reference when an entry's metadata is unchanged,
     * otherwise writes the metadata to the stream and references it by offset.
     */
    private Map<String, MetadataRef> collectMetadataReferences(
            PathEntry[] entries, ChangeSet prevChangeSet, OutputStream metadataStream,
            FileStore fileStore)
    throws IOException {
        Map<String, MetadataRef> metadataMap = new HashMap<String, MetadataRef>();
        long currentOffset = 0;
        
        for (PathEntry entry : entries) {
            byte[] bytes = entry.getEntryMetadata();
            
            MetadataRef metadataRef = null;
            if (prevChangeSet != null && prevChangeSet.hasEntry(entry.getPath())) {
                PathEntry prevEntry = prevChangeSet.getEntry(entry.getPath());
                if (prevEntry.getMetadataLength() == bytes.length) {
                    // If the current bytes equal the previous bytes, reuse the same reference as
                    // a form of reference-counted deduplication.
                    byte[] prevBytes = fileStore.getFileBytes(prevEntry.getMetadataHash(),
                            prevEntry.getMetadataOffset(), prevEntry.getMetadataLength());
                    if (Arrays.equals(bytes, prevBytes)) {
                        metadataRef = new MetadataRef(prevEntry.getMetadataHash(),
                                prevEntry.getMetadataOffset(), prevEntry.getMetadataLength());
                    }
                }
            }

            if (metadataRef == null) {
                metadataStream.write(bytes);
                // use null to indicate reference to new metadata file. It is manually replaced
                // with the hash of the new metadata later.
                metadataRef = new MetadataRef(null, currentOffset, bytes.length);
                currentOffset += bytes.length;
            }
            metadataMap.put(entry.getPath(), metadataRef);
        }
        return metadataMap;
    }

    /*
     * If old file content matches new file content and the old file version hint matches the new 
     * file version hint, then the version should remain the same. Otherwise, increase the version
     * by one.
     */
    private PathEntry[] createPathEntries(
            ChangeSet changeSet, PathEntry[] entries, ChangeSet prevChangeSet,
            Map<String, MetadataRef> metadataMap, List<String> updatedPathList) {
        List<PathEntry> createdEntryList = new ArrayList<PathEntry>();
        
        // For all submitted entries, 
        for (PathEntry entry : entries) {
            MetadataRef metadataRef = metadataMap.get(entry.getPath());
            int version = getVersion(prevChangeSet, entry, metadataRef);
            if (metadataRef.getMetadataHash() == null) {
                // set the actual metadata reference for pathentries that created
                // a new metadata file into the file store
                metadataRef = new MetadataRef(changeSet.getMetadataHash(),
                        metadataRef.getMetadataOffset(), metadataRef.getMetadataLength());
                updatedPathList.add(entry.getPath());
            }
            
            PathEntry createdEntry = PathEntry.createForChangeSetCommit(entry, changeSet, version,
                    metadataRef);
            createdEntryList.add(createdEntry);
        }
        return createdEntryList.toArray(new PathEntry[createdEntryList.size()]);
    }

    private int getVersion(ChangeSet prevChangeSet, PathEntry entry, MetadataRef metadataRef) {
        int version = 1;
        
        if (prevChangeSet != null) {
            PathEntry prevEntry = prevChangeSet.getEntry(entry.getPath());
            if (prevEntry != null) {
                version = prevEntry.getVersion();
                // When content and file metadata is the same as before, version stays the same.
                if (!ObjectUtil.isEqual(prevEntry.getContentHash(), entry.getContentHash())
                        || !ObjectUtil.isEqual(prevEntry.getMetadataHash(), metadataRef.getMetadataHash())) {
                    version++;
                }
            }
        }
        return version;
    }

    public void updateReferenceCounts(ChangeSet changeSet)
    throws NoSuchAlgorithmException {
        ChangeSetRef changeSetRef = new ChangeSetRef(changeSet);
        
        LogUtil.logTrace(log, "Updating reference counts for changeset " + changeSet.getHash() + " - " + new Date(changeSet.getCreatedDate()));
        if (changeSet.getMetadataHash() != null) {
            refTracker.add(changeSet.getMetadataHash(), changeSetRef);
        }
        
        if (changeSet.getLabelHash() != null) {
            refTracker.add(changeSet.getLabelHash(), changeSetRef);
        }
        
        for (PathEntry pathEntry : changeSet.getEntries()) {
            if (pathEntry.getContentHash() != null) {
                LogUtil.logTrace(log, "Updating hash tracking for " + pathEntry.getPath());
                refTracker.add(pathEntry.getContentHash(), changeSetRef);
            }
        }
        
    }
    
    private RepositoryLock acquireClusterLock(String acquirerName) {
        RepositoryLock lock = null;
        if (clusterLocking != null) {
            lock = clusterLocking.acquireLock(id, acquirerName);
        }
        
        return lock;
    }
}
