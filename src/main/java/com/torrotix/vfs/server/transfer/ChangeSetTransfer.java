package com.torrotix.vfs.server.transfer;

import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Copies a local change set into a repository on a remote server through Client. Stored
 * credentials and headers are applied to a fresh Client on every transfer call, so changes between
 * calls take effect on the next one.
 */
public class ChangeSetTransfer {
    private static final Logger log = Logger.getLogger(ChangeSetTransfer.class);
    
    private final FileStore fileStore;
    private String basicAuthUsername;
    private String basicAuthPassword;
    private Map<String, String> requestHeaders = new HashMap<String, String>();

    public ChangeSetTransfer(FileStore fileStore) {
        this.fileStore = fileStore;
    }
    
    public void setBasicAuthCredentials(String username, String password) {
        this.basicAuthUsername = username;
        this.basicAuthPassword = password;
    }

    public void clearBasicAuthCredentials() {
        this.basicAuthUsername = null;
        this.basicAuthPassword = null;
    }

    public void setRequestHeader(String name, String value) {
        this.requestHeaders.put(name, value);
    }

    public void clearRequestHeader(String name) {
        this.requestHeaders.remove(name);
    }
    
    public void clearRequestHeaders() {
        this.requestHeaders.clear();
    }

    /**
     * Transfers the files for the specified change set to the server at the specified URL with the 
     * given repository ID.
     * 
     * @return The change set ID on the server.
     */
    public String transfer(ChangeSet changeSet, String url, String repositoryId) throws Exception {
        return transferAndLabel(changeSet, url, repositoryId, null);
    }

    /**
     * Transfers the files for the specified change set to the server at the specified URL with the 
     * given repository ID.  The new change set will be labeled with the given label.
     * 
     * @return The change set ID on the server.
     */
    public String transferAndLabel(ChangeSet changeSet, String url, String repositoryId, 
            String label) throws Exception {
        // The password is passed along only when a username is set; a password alone is ignored.
        Client client = new Client(url);
        if (basicAuthUsername != null) {
            client.setBasicAuthCredentials(basicAuthUsername, basicAuthPassword);
        }
        
        if (!requestHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                client.setRequestHeader(entry.getKey(), entry.getValue());
            }
        }
        
        // This runs before the staging directory exists and outside the try, so if it throws there
        // is nothing to clean up.
        client.getRepository(repositoryId);
        
        String stageDir = client.createStagingDirectory();
        
        try {
            // create client objects for entries
            PathEntry[] changeSetEntries = changeSet.getEntries();
            ClientPathEntry[] clientPathEntries = new ClientPathEntry[changeSetEntries.length];
            for (int i = 0; i < changeSetEntries.length; i++) {
                PathEntry pathEntry = changeSetEntries[i];
                clientPathEntries[i] = pathEntry.toClientObject();
            }
            // create a new change set
            String creator = "codestation";
            String comment = "Direct server transfer from repo " + changeSet.getRepositoryId()
                    + ", change set " + changeSet.getHash();
            ClientChangeSet clientChangeSet = ClientChangeSet.newChangeSet(repositoryId, creator, comment, 
                    clientPathEntries);

            // copy the new files to the server
            for (String entryPath : changeSet.getEntryPaths()) {
                PathEntry entry = changeSet.getEntry(entryPath);
                // Entries without a content hash upload no file; they reach the server only
                // through their metadata in clientChangeSet.
                if (entry.getContentHash() != null) {
                    File file = fileStore.getFile(entry.getContentHash());
                    client.addFileToStagingDirectory(stageDir, entryPath, file);
                }
            }
            
            // After this commit the change set exists on the server. An exception from labelling
            // still reaches the catch below, which then tries to delete the staging directory.
            String changeSetId = client.commitStagingDirectory(stageDir, clientChangeSet);
            
            if (label != null) {
                // add the label if we were given one
                client.labelChangeSet(repositoryId, changeSetId, label, creator, comment);
            }

            return changeSetId;
        }
        catch (Exception e) {
            // try to clean up
            try {
                // A cleanup failure is only logged, so the caller always sees the original
                // exception rather than this one.
                client.deleteStagingDirectory(stageDir);
            }
            catch (Exception e2) {
                log.warn("Error deleting staging directory " + stageDir + " copying change set files to server " 
                        + url);
            }
            
            // rethrow the original exception now that we've done our best to clean up
            throw e;
        }
    }
}
