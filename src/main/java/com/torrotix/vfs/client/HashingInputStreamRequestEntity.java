package com.torrotix.vfs.client;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Request body of the content length as 8 bytes, the content bytes, then the digest of those bytes
 * as a writeUTF string.
 */
public class HashingInputStreamRequestEntity extends AbstractHttpEntity {
    protected final InputStream input;
    protected final MessageDigest digest;
    protected final long length;

    /**
     * Constructs a {@link HashingInputStreamRequestEntity} with the given stream.
     * The content length is written before the content of the stream, and a message
     * digest of the content is appended after it.
     * 
     * @param input the content stream
     * @param length the number of bytes of content to copy from the stream
     * @param digest the digest used to hash the content
     */
    HashingInputStreamRequestEntity(InputStream input, long length, MessageDigest digest) {
        this.input = input;
        this.digest = digest;
        this.length = length;
        
        setContentEncoding(IO.utf8().toString());
        setContentType("application/octet-stream");
        setChunked(false);
    }
    
    public void writeTo(OutputStream output) throws IOException {
        DataOutputStream dataOutput = new DataOutputStream(output);
        // writeLong is 8 bytes, big-endian. A 1000-byte file goes out as 8 + 1000 bytes, then the
        // hash string with its 2-byte length prefix.
        dataOutput.writeLong(length);

        // compute the hash while copying to the output.
        IO.copyAndDigest(input, dataOutput, length, new MessageDigest[]{digest});

        // Read only after the copy, so the hash covers exactly the length bytes that were sent.
        String hash = Hash.hashForMessageDigest(digest).toString();
        dataOutput.writeUTF(hash);
    }

    public long getContentLength() {
        // Negative means unknown: the body size includes the trailing hash string, which is not
        // known before writing.
        return -1;
    }

    public boolean isRepeatable() {
        // The input stream is consumed by a single writeTo, so this entity cannot be sent twice.
        return false;
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        return this.input;
    }

    public boolean isStreaming() {
        return true;
    }
}
