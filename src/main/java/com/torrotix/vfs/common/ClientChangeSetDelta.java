/*
 * Holds a repository id and an editable list of path entries, and writes them as JSON under the
 * same "repoId" and "entries" keys ClientChangeSet uses, without hash, parent, creator or comment.
 */
package com.torrotix.vfs.common;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ClientChangeSetDelta implements ClientObject {

    private final String repositoryId;

    private final List<ClientPathEntry> clientPathEntries;

    public ClientChangeSetDelta(final String repositoryId,
            final List<ClientPathEntry> entries) {
        this.repositoryId = repositoryId;

        // Copying into a private list keeps later removals off the caller's list; a null list
        // makes addAll throw NullPointerException.
        this.clientPathEntries = new ArrayList<ClientPathEntry>();
        clientPathEntries.addAll(entries);
    }

    public void removeEntry(ClientPathEntry entry) {
        // Removes the first element equal to entry; ClientPathEntry does not override equals, so
        // only that same instance matches, and an absent entry changes nothing.
        clientPathEntries.remove(entry);
    }

    public ClientPathEntry[] getEntries() {
        return clientPathEntries.toArray(new ClientPathEntry[0]);
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("repoId", getRepositoryId());

        JSONArray entryArray = new JSONArray();
        for (ClientPathEntry entry : getEntries()) {
            JSONObject jsonEntry = entry.toJSON();
            entryArray.put(jsonEntry);
        }
        json.put("entries", entryArray);

        return json;
    }

}
