/*
 * Converts a repository's JSON form into an immutable id plus an optional latest change set value,
 * and back again. fromJSON and toJSON mirror each other: a missing "latestChangeSet" key becomes
 * null, and a null value is left out when writing, so a round trip keeps the key absent.
 */
package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Object representing a repository.
 */
public class ClientRepository implements ClientObject {

    protected final String repositoryId;
    protected final String latestChangeSet;
    
    public static ClientRepository fromJSON(JSONObject json)
    throws JSONException {
        
        // A missing "repoId" key makes getString throw JSONException, so the id is required,
        // unlike the latest change set.
        String repositoryId = json.getString("repoId");
        
        String latestChangeSet = null;
        if (json.has("latestChangeSet")) {
            latestChangeSet = json.getString("latestChangeSet");
        }
        
        return new ClientRepository(repositoryId, latestChangeSet);
    }
    
    protected ClientRepository(String repositoryId, String latestChangeSet) {
        this.repositoryId = repositoryId;
        this.latestChangeSet = latestChangeSet;
    }
    
    public String getRepositoryId() {
        return repositoryId;
    }
    
    public String getLatestChangeSet() {
        return latestChangeSet;
    }
    
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        
        json.put("repoId", getRepositoryId());
        
        String latestChangeSet = getLatestChangeSet();
        if (latestChangeSet != null) {
            json.put("latestChangeSet", latestChangeSet);
        }
        
        return json;
    }
}
