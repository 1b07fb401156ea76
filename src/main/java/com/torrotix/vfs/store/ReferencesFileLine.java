/*
 * Holds one references-file line and has no setters: the referenced hash, the repository id and
 * the referring change set, which ReferenceRebuilder writes comma-separated in that order.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

public class ReferencesFileLine {
    private Hash contentHash;
    private String repoId;
    private Hash changeSetHash;
    
    public ReferencesFileLine(Hash contentHash, String repoId, Hash changeSetHash) {
        this.contentHash = contentHash;
        this.repoId = repoId;
        this.changeSetHash = changeSetHash;
    }
    
    public Hash getContentHash() {
        return this.contentHash;
    }
    
    public String getRepoId() {
        return this.repoId;
    }
    
    public Hash getChangeSetHash() {
        return this.changeSetHash;
    }
}
