/*
 * Contract for metadata that has a hash, can be read as a stream and reports its length.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

import java.io.IOException;
import java.io.InputStream;

public interface Metadata {
    
    public Hash getHash();
    
    public InputStream getInputStream() throws IOException;

    long getLength();
}
