package com.torrotix.vfs;

import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Represents a specific, immutable set of files. A change set represents
 * a set of files and their versions at the time the set was created.
 */
public class ChangeSet 
    implements ServerObject {
    
    /**
     * Document search field for the repository identifier.
     */
    static public final String SEARCH_FIELD_REPO_ID = "repoId";
    /**
     * Document search field for a change set.
     */
    static public final String SEARCH_FIELD_CHANGE_SET = "changeSet";

    /**
     * Converts a change set from JSON.
     * 
     * @param json Raw change set data.
     * @param fileStore Provides access to the files referenced by this change set.
     * 
     * @return The converted change set.
     * 
     * @throws IOException If there was an IO related problem converting the change set.
     */
    static ChangeSet fromJSON(JSONObject json, FileStore fileStore) 
            throws IOException {
        // Required keys are repoId, creator, createdDate, metadata and entries; parent, comment
        // and labels are optional. The change set hash is not read here, so getHash returns null
        // until setHash is called.
        try {
            UUID repoId = UUID.fromString(json.getString("repoId"));
            Hash parentHash = null;
            if (json.has("parent")) {
                parentHash = Hash.hashForString(json.getString("parent"));
            }
            String creator = json.getString("creator");
            long createdDate = json.getLong("createdDate");
            String comment = null;
            if (json.has("comment")) {
                comment = json.getString("comment");
            }
            Hash metadataHash = Hash.hashForString(json.getString("metadata"));
            Hash labelHash = null;
            if (json.has("labels")) {
                labelHash = Hash.hashForString(json.getString("labels"));
            }
            
            // The change set is created before its entries because each PathEntry is built with it
            // as owner. The entries are attached afterwards.
            ChangeSet changeSet = new ChangeSet(repoId, parentHash, creator, createdDate, comment, 
                    metadataHash, labelHash);
            
            JSONArray entryArray = json.getJSONArray("entries");
            PathEntry[] entries = new PathEntry[entryArray.length()];
            for (int i = 0; i < entryArray.length(); i++) {
                JSONObject jsonEntry = entryArray.getJSONObject(i);
                PathEntry pathEntry = PathEntry.fromJSON(changeSet, jsonEntry, fileStore);
                entries[i] = pathEntry;
            }
            
            // Entries are keyed by path, so if the JSON lists a path twice, the later entry
            // replaces the earlier one.
            changeSet.setEntries(entries);
            return changeSet;
        }
        catch (JSONException e) {
            // Only the message of the JSONException is kept; it is not attached as a cause.
            throw new IOException("Unable to convert change set metadata from JSON: "
                    + e.getMessage());
        }
    }
    
    
    /**
     * Not final and not part of the JSON. It is set later through setHash.
     */
    private Hash hash;
    private final UUID repositoryId;
    private final Hash parentHash;
    private final String creator;
    private final long createdDate;
    private final String comment;
    private final Hash metadataHash;
    private final Hash labelHash;
    /**
     * Keyed by path, so each path holds at most one entry. A HashMap keeps no order, so every
     * array built from it comes out in unspecified order.
     */
    private final Map<String, PathEntry> entryMap;
    
    /**
     * Constructor.
     * 
     * @param repositoryId Repository to which this change set belongs.
     * @param parentHash Ancestor change set.
     * @param creator User or service that created this change set.
     * @param createdDate Date the change set was created.
     * @param comment Description of this change set.
     * @param metadataHash Identifier used to retrieve metadata associated to this change set.
     * @param labelHash Identifier used to retrieve label data associated to this change set.
     */
    private ChangeSet(UUID repositoryId, Hash parentHash, String creator, long createdDate,
            String comment, Hash metadataHash, Hash labelHash) {

        // Entries start empty here. fromJSON fills them after each PathEntry has been built with
        // this change set.
        this.entryMap = new HashMap<String, PathEntry>();
        this.repositoryId = repositoryId;
        this.parentHash = parentHash;
        this.creator = creator;
        this.createdDate = createdDate;
        this.comment = comment;
        this.metadataHash = metadataHash;
        this.labelHash = labelHash;
    }
    
    /**
     * Constructor.
     * 
     * @param repositoryId Repository to which this change set belongs.
     * @param parentHash Ancestor change set.
     * @param creator User or service that created this change set.
     * @param createdDate Date the change set was created.
     * @param comment Description of this change set.
     * @param metadataHash Identifier used to retrieve metadata associated to this change set.
     * @param entries Collection of files tracked by this change set.
     * @param labelHash Identifier used to retrieve label data associated to this change set.
     */
    ChangeSet(UUID repositoryId, Hash parentHash, String creator, long createdDate,
            String comment, Hash metadataHash, PathEntry[] entries, Hash labelHash) {

        this.entryMap = new HashMap<String, PathEntry>();
        this.repositoryId = repositoryId;
        this.parentHash = parentHash;
        this.creator = creator;
        this.createdDate = createdDate;
        this.comment = comment;
        this.metadataHash = metadataHash;
        
        if (entries != null) {
            for (PathEntry entry : entries) {
                // A later entry with the same path replaces an earlier one.
                entryMap.put(entry.getPath(), entry);
            }
        }
        
        this.labelHash = labelHash;
    }
    
    public Hash getHash() {
        return hash;
    }
    
    
    /**
     * @return The repository to which this change set belongs.
     */
    public UUID getRepositoryId() {
        return repositoryId;
    }
    
    /**
     * @return The hash for the change set that preceded this change set, null
     * if this is the initial version.
     */
    public Hash getParentHash() {
        return parentHash;
    }
    
    /**
     * @return The change set creator.
     */
    public String getCreator() {
        return creator;
    }
    
    /**
     * @return When this change set was created.
     */
    public long getCreatedDate() {
        return createdDate;
    }
    
    /**
     * @return Description of this change set.
     */
    public String getComment() {
        return comment;
    }
    
    /**
     * @return The path of all files tracked by this change set.
     */
    public String[] getEntryPaths() {
        return entryMap.keySet().toArray(new String[0]);
    }
    
    /**
     * Gets a version manifest entry. This method has a lookup time of 
     * order 1 in almost all cases. 
     * 
     * @param path The relative path of the entry.
     * @return The PathEntry if found, null otherwise.
     * @see PathEntry
     */
    public PathEntry getEntry(String path) {
        return entryMap.get(path);
    }
    
    /**
     * Gets the entries contained within a given path. Entries for 
     * deeper descendants are not included. 
     * 
     * Note: this method has a worst case runtime of order N where N is the
     * number of entries in the repository. 
     *   
     * @param path The path
     * @return the entries in the given path.
     */
    public PathEntry[] getEntriesInPath(String path) {
        List<PathEntry> resultList = new ArrayList<PathEntry>();
        
        // Force checking all entries for specified path
        for (PathEntry fileEntry : getEntries()) {
            String filePath = fileEntry.getPath();
            // This is a plain string prefix test. With "docs/", "docs/a.txt" is kept and
            // "docs/sub/b.txt" is not. With "docs", "docsx.txt" is kept as well. An empty path
            // keeps all top-level entries.
            if (filePath.startsWith(path)) {
                String pathAfterSearch = filePath.substring(path.length());
                int nextSlashIndex = pathAfterSearch.indexOf('/');
                if (nextSlashIndex == -1) {
                    resultList.add(fileEntry);
                }
            }
        }
        return resultList.toArray(new PathEntry[0]);
    }

    /**
     * @return All files that are a part of this change set.
     */
    public PathEntry[] getEntries() {
        return entryMap.values().toArray(new PathEntry[0]);
    }
    
    /**
     * @param path File path.
     * 
     * @return True if this change set contains a file entry for the specified path; otherwise, false.
     */
    public boolean hasEntry(String path) {
        return getEntry(path) != null;
    }
    
    /**
     * @param hash The hash to check.
     * @return True if this change set has an entry with the given hash, false 
     *         otherwise.
     * @see PathEntry
     */
    public boolean hasEntry(Hash hash) {
        // A null hash never matches. Otherwise every entry is scanned, so the cost grows with the
        // number of entries.
        if (hash == null) {
            return false;
        }
        else {
            for (PathEntry entry : entryMap.values()) {
                if (hash.equals(entry.getContentHash())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Gets the hash for a given file path. 
     * 
     * @param path Given path.
     * @return Hash of path relative to this change set.
     * @throws FileNotFoundException if path not found.
     * @see PathEntry
     */
    public Hash getHash(String path) throws FileNotFoundException {
        PathEntry manifestEntry = getEntry(path);
        
        if (manifestEntry == null) {
            throw new FileNotFoundException(path + " not found.");
        }
        
        return manifestEntry.getContentHash();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.vfs.ServerObject#toClientObject()
     */
    public ClientChangeSet toClientObject() {
        PathEntry[] entries = getEntries();
        ClientPathEntry[] sharedEntries = new ClientPathEntry[entries.length];
        
        for (int i = 0; i < entries.length; i++) {
            sharedEntries[i] = entries[i].toClientObject();
        }
        
        // The hash passed here is null unless setHash was called first.
        return new InternalChangeSetData(
                getRepositoryId().toString(), 
                getCreator(), 
                getComment(),
                sharedEntries,
                getHash(),
                getParentHash(),
                getCreatedDate());
    }
    
    /**
     * @return Identifier used to retrieve metadata associated to this change set.
     */
    Hash getMetadataHash() {
        return metadataHash;
    }
    
    /**
     * @return Identifier used to retrieve label data associated to this change set.
     */
    Hash getLabelHash() {
        return labelHash;
    }

    Document getDocument() {
        Document doc = new Document();
        doc.add(new Field(SEARCH_FIELD_REPO_ID, getRepositoryId().toString(),
                Field.Store.YES, Field.Index.NOT_ANALYZED));
        // setHash must be called first, or getHash() is null here. NOT_ANALYZED indexes each value
        // as a single term, so searches must match it exactly.
        doc.add(new Field(SEARCH_FIELD_CHANGE_SET, getHash().getValue(),
                Field.Store.YES, Field.Index.NOT_ANALYZED));
        return doc;
    }

    void setHash(Hash hash) {
        this.hash = hash;
    }
    
    void setEntries(PathEntry[] entries) {
        // All existing entries are replaced, and null leaves the change set empty.
        entryMap.clear();
        
        if (entries != null) {
            for (PathEntry entry : entries) {
                entryMap.put(entry.getPath(), entry);
            }
        }
    }
    
    /**
     * @return Converts this change set to JSON.
     * 
     * @throws JSONException If an error occurs converting this change set to JSON.
     */
    JSONObject toJSON() 
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("repoId", getRepositoryId());
        // Parent and labels are written only when set, which matches the optional reads in
        // fromJSON. Metadata is always written and must not be null. The change set hash is not
        // written.
        if (getParentHash() != null) {
            json.put("parent", getParentHash().toString());
        }
        json.put("creator", getCreator());
        json.put("createdDate", getCreatedDate());
        json.put("comment", getComment());
        json.put("metadata", getMetadataHash().toString());
        if (getLabelHash() != null) {
            json.put("labels", getLabelHash().toString());
        }
        
        JSONArray entryArray = new JSONArray();
        
        // Entries are written in map order, so the order of the array is not stable.
        for (String entryPath : getEntryPaths()) {
            PathEntry versionEntry = getEntry(entryPath);
            JSONObject jsonEntry = versionEntry.toJSON();
            entryArray.put(jsonEntry);
        }
        
        json.put("entries", entryArray);
        return json;
    }
}
