package com.torrotix.vfs.client;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.http.entity.AbstractHttpEntity;

public class HashingInputStreamRequestEntity extends AbstractHttpEntity {
    protected final InputStream input;
    protected final MessageDigest digest;
    protected final long length;
    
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
        dataOutput.writeLong(length);

        // compute the hash while copying to the output.
        IO.copyAndDigest(input, dataOutput, length, new MessageDigest[]{digest});

        String hash = Hash.hashForMessageDigest(digest).toString();
        dataOutput.writeUTF(hash);
    }

    public long getContentLength() {
        return -1;
    }

    public boolean isRepeatable() {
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
