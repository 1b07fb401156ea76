/*
 * Keeps a private copy of the given bytes as metadata and computes their SHA-256 hash once, at
 * construction; each getInputStream call opens a new stream over that copy.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public class ByteArrayMetadata implements Metadata {
    
    private final byte[] bytes;
    private final Hash hash;

    public ByteArrayMetadata(byte[] bytes) throws NoSuchAlgorithmException, IOException {
        this.bytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
        
        // Must run after the copy, because getInputStream reads this.bytes, so the hash covers
        // exactly the stored bytes.
        hash = Hash.hashForInputStream(getInputStream(), "SHA-256");
    }

    public Hash getHash() {
        return hash;
    }
    
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(bytes);
    }
    
    public long getLength() {
        return bytes.length;
    }
}
