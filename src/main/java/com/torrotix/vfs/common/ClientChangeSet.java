package com.torrotix.vfs.common;

import java.util.HashMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Object representing a version of a client system repository.
 */
public class ClientChangeSet implements ClientObject {

    protected final String repositoryId;
    protected final String creator;
    protected final String comment;
    protected final ClientPathEntry[] entries;
    protected final Hash hash;
    protected final Hash parent;
    protected final Long createdDate;

    /**
     * Creates a ChangeSet with entries.
     * 
     * @param repoId the id of the Repository
     * @param creator the user responsible for creating the ChangeSet
     * @param comment a description of the ChangeSet
     * @param entries the entries of this ChangeSet
     * 
     * @return the created ChangeSet
     */
    public static ClientChangeSet newChangeSet(String repoId, String creator, String comment, ClientPathEntry[] entries) {
        // A new change set has no hash, parent or created date; only fromJSON fills these.
        return new ClientChangeSet(repoId, creator, comment, entries, null, null, null);
    }

    /**
     * @param json JSON object representing a ChangeSet
     * @return a ClientChangeSet managed object
     * @throws JSONException
     */
    public static ClientChangeSet fromJSON(JSONObject json) throws JSONException {
        String repositoryId = json.getString("repoId");
        String creator = json.getString("creator");
        String comment = json.getString("comment");

        // Stays null when the key is absent. addEntries and removeEntries need non-null entries;
        // toJSON writes null as an empty array.
        ClientPathEntry[] entries = null;
        if (json.has("entries")) {
            JSONArray jsonEntries = json.getJSONArray("entries");
            entries = new ClientPathEntry[jsonEntries.length()];
            for (int i=0; i < jsonEntries.length(); i++) {
                JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                entries[i] = ClientPathEntry.fromJSON(jsonEntry);
            }
        }

        Hash hash = null;
        Hash parent = null;
        Long createdDate = null;
        // Parent and created date are read only with a hash. A hash without createdDate throws
        // JSONException; parent may be missing.
        if (json.has("hash")) {
            hash = Hash.hashForString(json.getString("hash"));
            if (json.has("parent")) {
                parent = Hash.hashForString(json.getString("parent"));
            }
            createdDate = json.getLong("createdDate");
        }
        
        return new ClientChangeSet(repositoryId, creator, comment, entries, hash, parent, createdDate);
    }

    /**
     * Creates a ClientChangeSet.
     * 
     * @param repositoryId the id of the Repository
     * @param committer the user responsible for creating the ChangeSet
     * @param comment a description of the ChangeSet
     * @param entries the initial entries of this ChangeSet
     */
    protected ClientChangeSet(String repositoryId, String committer,
            String comment, ClientPathEntry[] entries, Hash hash, Hash parent, Long createdDate) {
        this.repositoryId = repositoryId;
        this.creator = committer;
        this.comment = comment;
        this.entries = entries;
        this.hash = hash;
        this.parent = parent;
        this.createdDate = createdDate;
    }

    public String getRepositoryId() {
        return repositoryId;
    }
    
    public String getCreator() {
        return creator;
    }
    
    public String getComment() {
        return comment;
    }
    
    public ClientPathEntry[] getEntries() {
        return entries;
    }

    public Hash getHash() {
        return hash;
    }

    public Hash getParentHash() {
        return parent;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    /**
     * Returns a new ChangeSet resulting from a copy of this ChangeSet with the entries in parameter added.
     * If overwrite is not specified, an existing entry with the same path as a new entry is kept.
     * 
     * @param creator the user responsible for the ChangeSet
     * @param comment a description of the ChangeSet
     * @param overwrite if set to true and if a path already exists, new entry will overwrite existing
     * @param entries the entries to add to the ChangeSet
     * @return the created ChangeSet
     */
    public ClientChangeSet addEntries(String creator, String comment,
            boolean overwrite, ClientPathEntry... entries) {
        // The later put for a path wins, so the insertion order decides which entry survives a
        // duplicate path.
        HashMap<String, ClientPathEntry> mergeMap = new HashMap<String, ClientPathEntry>();

        // With overwrite, existing entries go in first and new ones replace them. Otherwise new
        // ones go first and existing ones replace them.
        if (overwrite) {
            for (ClientPathEntry entry : getEntries()) {
                mergeMap.put(entry.getPath(), entry);
            }
            if (entries != null) {
                for (ClientPathEntry entry : entries) {
                    mergeMap.put(entry.getPath(), entry);
                }
            }
        }
        else {
            if (entries != null) {
                for (ClientPathEntry entry : entries) {
                    mergeMap.put(entry.getPath(), entry);
                }
            }
            for (ClientPathEntry entry : getEntries()) {
                mergeMap.put(entry.getPath(), entry);
            }
        }

        // HashMap order, so entries come out in no defined order. Among added entries with the
        // same path, the last one is kept.
        ClientPathEntry[] newEntries = mergeMap.values().toArray(new ClientPathEntry[0]);

        // The result is unsaved: no hash, parent or date. This change set is left unchanged.
        return new ClientChangeSet(getRepositoryId(), creator, comment, newEntries, null, null, null);
    }

    /**
     * Returns a new ChangeSet resulting from a copy of this ChangeSet with the entries removed.
     * 
     * @param paths the paths of the entries to remove
     * @return the resulting ChangeSet
     */
    public ClientChangeSet removeEntries(String... paths) {
        HashMap<String, ClientPathEntry> mergeMap = new HashMap<String, ClientPathEntry>();

        for (ClientPathEntry entry : getEntries()) {
            mergeMap.put(entry.getPath(), entry);
        }

        // A null array removes nothing; paths with no entry are ignored.
        if (paths != null) {
            for (String path : paths) {
                mergeMap.remove(path);
            }
        }

        ClientPathEntry[] newEntries = mergeMap.values().toArray(new ClientPathEntry[0]);

        // Unlike addEntries, creator and comment are not carried over and are null.
        return new ClientChangeSet(getRepositoryId(), null, null, newEntries, null, null, null);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("repoId", getRepositoryId());
        if (hash != null) {
            json.put("hash", hash.toString());
        }
        if (parent != null) {
            json.put("parent", parent.toString());
        }
        json.put("creator", getCreator());
        if (createdDate != null) {
            json.put("createdDate", createdDate);
        }
        json.put("comment", getComment());

        JSONArray entryArray = new JSONArray();
        // A null entry array is written as empty, so reading it back gives an empty array, not
        // null.
        for (ClientPathEntry entry : getEntries() == null ? new ClientPathEntry[0] : getEntries()) {
            JSONObject jsonEntry = entry.toJSON();
            entryArray.put(jsonEntry);
        }
        json.put("entries", entryArray);

        return json;
    }
}
