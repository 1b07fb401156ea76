/*
 * Lets this package create ClientChangeSet instances through its constructor;
 * ChangeSet.toClientObject uses it, passing entries already converted by PathEntry.toClientObject.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;

class InternalChangeSetData extends ClientChangeSet {
    InternalChangeSetData(String repositoryId, String creator, String comment, 
            ClientPathEntry[] entries, Hash hash, Hash parentHash, Long createdDate) {
        super(repositoryId, creator, comment, entries, hash, parentHash, createdDate);
    }
}
