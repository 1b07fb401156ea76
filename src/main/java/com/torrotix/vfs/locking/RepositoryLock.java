/*
 * Holds one lock on a repository: its id, owner, the locked paths and whether it cascades, and
 * converts it to and from a JSON object. The paths array is copied on the way in and on the way
 * out, so no caller ever shares it with the lock. The JSON form carries no repository id, so
 * fromJSON takes it from the repository passed in, and a lock read back belongs to whatever
 * repository the caller supplies.
 */
package com.torrotix.vfs.locking;

import com.torrotix.vfs.Repository;

import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RepositoryLock {

    private static final String JSON_ID_PARAM = "id";
    private static final String JSON_OWNER_PARAM = "owner";
    private static final String JSON_CASCADING_PARAM = "cascading";
    private static final String JSON_PATHS_PARAM = "paths";

    private final UUID lockId;
    private final UUID repositoryId;
    private final String owner;
    private final String[] paths;
    private final boolean cascading;

    /**
     * Each getter throws JSONException when its key is missing, and UUID.fromString rejects a
     * malformed id, so a partial object yields no lock.
     */
    public static RepositoryLock fromJSON(Repository repository, JSONObject jsonLock)
            throws JSONException {

        UUID lockId = UUID.fromString(jsonLock.getString(JSON_ID_PARAM));
        String owner = jsonLock.getString(JSON_OWNER_PARAM);
        boolean cascading = jsonLock.getBoolean(JSON_CASCADING_PARAM);

        JSONArray jsonPaths = jsonLock.getJSONArray(JSON_PATHS_PARAM);
        // Copies element by element, so a JSON array ["/a","/b"] becomes a two-entry array in the
        // same order.
        String[] paths = new String[jsonPaths.length()];
        for (int pathIndex = 0; pathIndex < jsonPaths.length(); pathIndex++) {
            paths[pathIndex] = jsonPaths.getString(pathIndex);
        }

        return new RepositoryLock(lockId, repository.getId(), owner, paths, cascading);
    }

    public RepositoryLock(UUID lockId, UUID repositoryId, String owner, String[] paths,
            boolean cascading) {

        this.lockId = lockId;
        this.repositoryId = repositoryId;
        this.owner = owner;
        // A null paths array fails here with a NullPointerException, and the copy keeps later
        // changes to the caller's array out of the lock.
        this.paths = new String[paths.length];
        System.arraycopy(paths, 0, this.paths, 0, paths.length);
        this.cascading = cascading;
    }

    public UUID getId() {
        return this.lockId;
    }

    public UUID getRepositoryId() {
        return this.repositoryId;
    }

    public String getOwner() {
        return this.owner;
    }

    public String[] getPaths() {
        String[] pathsCopy = new String[this.paths.length];
        System.arraycopy(this.paths, 0, pathsCopy, 0, this.paths.length);
        return pathsCopy;
    }

    public boolean isCascading() {
        return this.cascading;
    }

    /**
     * Writes the same four keys that fromJSON reads and leaves out the repository id.
     */
    public JSONObject toJSON()
            throws JSONException {

        JSONObject jsonLock = new JSONObject();
        jsonLock.put(JSON_ID_PARAM, getId().toString());
        jsonLock.put(JSON_OWNER_PARAM, getOwner());
        jsonLock.put(JSON_CASCADING_PARAM, isCascading());

        JSONArray jsonPaths = new JSONArray();
        for (String path : getPaths()) {
            jsonPaths.put(path);
        }
        jsonLock.put(JSON_PATHS_PARAM, jsonPaths);

        return jsonLock;
    }
}
