/*
 * Collects values for a PathEntry through chained setters, each returning this, and build() hands
 * the builder itself to the PathEntry constructor, which reads these package-private fields
 * directly. Without a file store the entry keeps the given values as they are; with one, the
 * constructor loads stored metadata that replaces type, length, modification time, link path and
 * permissions and adds to the additional hashes. Unset fields keep Java defaults, such as version
 * 0 and length 0.
 */
package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builder for creating instances of {@code PathEntry}.
 *
 */
public class PathEntryBuilder {
    String path;
    Hash contentHash;
    FileType type;
    Charset charset;
    long length;
    Long lastModified;
    String linkPath;
    Set<?> permissionViews;
    /**
     * Starts empty rather than null so the constructor can copy it without a null check.
     */
    List<Hash> additionalHashes = new ArrayList<Hash>();
    ChangeSet changeSet;
    int version;
    MetadataRef metadataRef;    
    /**
     * When set, metadataRef must be set too, since loading metadata reads its hash, offset and
     * length.
     */
    FileStore fileStore;   

    public PathEntryBuilder type(FileType type) {
        this.type = type;
        return this;
    }
    
    public PathEntryBuilder contentHash(Hash contentHash) {
        this.contentHash = contentHash;
        return this;
    }
    
    public PathEntryBuilder length(long length) {
        this.length = length;
        return this;
    }
    
    public PathEntryBuilder lastModified(Long lastModified) {
        this.lastModified = lastModified;
        return this;
    }
    
    /**
     * A set holding two views of the same class makes build() throw IllegalArgumentException.
     */
    public PathEntryBuilder permissionViews(Set<?> permissionViews) {
        this.permissionViews = permissionViews;
        return this;
    }
    
    /**
     * Appends rather than replaces, so repeated calls accumulate; null adds nothing.
     */
    public PathEntryBuilder additionalHashes(List<Hash> additionalHashes) {
        if (additionalHashes != null) {
            this.additionalHashes.addAll(additionalHashes);
        }
        return this;
    }
    
    public PathEntryBuilder path(String path) {
        this.path = path;
        return this;
    }
    
    public PathEntryBuilder linkPath(String linkPath) {
        this.linkPath = linkPath;
        return this;
    }
    
    public PathEntryBuilder charset(Charset charset) {
        this.charset = charset;
        return this;
    }
    
    public PathEntryBuilder changeSet(ChangeSet changeSet) {
        this.changeSet = changeSet;
        return this;
    }
    
    public PathEntryBuilder version(int version) {
        this.version = version;
        return this;
    }
    
    public PathEntryBuilder metadataRef(MetadataRef metadataRef) {
        this.metadataRef = metadataRef;
        return this;
    }
    
    public PathEntryBuilder fileStore(FileStore fileStore) {
        this.fileStore = fileStore;
        return this;
    }

    /**
     * Throws IOException only when a file store is set and loading its metadata fails.
     */
    public PathEntry build() throws IOException {
        return new PathEntry(this);
    }
}
