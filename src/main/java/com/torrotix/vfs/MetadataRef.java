/*
 * Pairs a metadata hash with an offset and a length; the values are set only by the constructor
 * and are read through getters.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

public class MetadataRef {

    private Hash metadataHash;
    private long metadataOffset;
    /**
     * An int, unlike the long returned by Metadata.getLength, so lengths above Integer.MAX_VALUE
     * cannot be held here.
     */
    private int metadataLength;
    
    public MetadataRef(Hash metadataHash, long metadataOffset, int metadataLength) {
        this.metadataHash = metadataHash;
        this.metadataOffset = metadataOffset;
        this.metadataLength = metadataLength;
    }
    
    public Hash getMetadataHash() {
        return metadataHash;
    }
    
    public long getMetadataOffset() {
        return metadataOffset;
    }
    
    public int getMetadataLength() {
        return metadataLength;
    }
}
