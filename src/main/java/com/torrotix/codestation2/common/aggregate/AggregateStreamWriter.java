package com.torrotix.codestation2.common.aggregate;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Aggregate Stream writer.
 */
public class AggregateStreamWriter implements Closeable {
    //*************************************************************************
    // Fields
    //*************************************************************************
    
    /** Data stream. */
    private DataOutputStream dataOut;
    /** Digest output stream. */
    private DigestOutputStream digOut;
    /** Buffer for copying data. */
    private byte[] buffer;
    
    
    //*************************************************************************
    // Constructors
    //*************************************************************************

    /**
     * Create a new aggregate writer.
     * @param out Output stream. Not null.
     * @param hashAlgorithm Hash algorithm. If null or zero-length, no hash.
     * @throws IOException If the initial header cannot be written.
     */
    public AggregateStreamWriter(OutputStream out, String hashAlgorithm)
            throws IOException {
        // A null algorithm is written as the empty string, so the header is always present.
        MessageDigest dig = null;
        if (hashAlgorithm == null) {
            hashAlgorithm = "";
        }
        if (hashAlgorithm.length() > 0) {
            try {
                dig = MessageDigest.getInstance(hashAlgorithm);
            }
            catch (NoSuchAlgorithmException e) {
                // An unknown algorithm fails at construction, before anything is written to out.
                throw new IOException(
                    "unknown hash algorithm: " + hashAlgorithm);
            }
        }
        
        // initial header
        this.digOut = new DigestOutputStream(out, dig);
        // The algorithm-name header is kept out of the hash.
        this.digOut.on(false);
        this.dataOut = new DataOutputStream(digOut);
        // writeUTF writes a 2-byte length followed by modified UTF-8 bytes.
        this.dataOut.writeUTF(hashAlgorithm);
        // Hashing stays off when there is no digest; DigestOutputStream would otherwise call
        // update on a null digest.
        if (dig != null) {
            this.digOut.on(true);
        }
    }

    
    //*************************************************************************
    // Methods
    //*************************************************************************

    /**
     * Writes a stream to the aggregate.
     * A meta section (type 2) is followed by a data section (type 3).
     * @param in Stream. Not null.
     * @throws IOException If the write fails.
     */
    public void write(AggregateInputStream in) throws IOException {
        // The metadata goes first as a serialized object, then exactly getLength() bytes of item
        // data.
        writeObjectSection(2, in.getItem().getMeta());
        writeSection(3, in.getItem().getLength(), in);
    }
    
    /**
     * Closes this aggregate stream.
     * Writes the end marker (type 1) and the hash, if any.
     * Resources associated with the stream are freed.
     * This method may be invoked any time to close the stream. A stream that
     * is already closed is not further affected by this method.
     * @throws IOException If an I/O error occurs.
     */
    public void close() throws IOException {
        DataOutputStream out = this.dataOut;
        DigestOutputStream digestOut = this.digOut;
        // The fields are nulled first, so a second close does nothing and later writeSection calls
        // fail with "writer closed".
        this.dataOut = null;
        this.digOut = null;
        this.buffer = null;

        if (out != null) {
            try {
                // The end marker (type 1, length 0) is still hashed, so the hash covers every
                // section header and payload.
                out.writeInt(1);
                out.writeLong(0);
                // Hashing is switched off before the hash itself is written.
                digestOut.on(false);
                MessageDigest dig = digestOut.getMessageDigest();
                if (dig != null) {
                    byte[] hash = dig.digest();
                    if (hash.length > 65536) {
                        throw new IOException("hash too long");
                    }
                    // The hash is written as a 2-byte length followed by the hash bytes.
                    out.writeShort(hash.length);
                    out.write(hash);
                }
            }
            finally {
                // The caller's stream is closed even when writing the trailer fails.
                out.close();
            }
        }
    }

    /**
     * Writes a single section's data to the aggregate.
     * @param type Section type. Must be positive and not the end marker (1).
     * @param length Section length. If zero, then the "in" parameter is ignored.
     * @param in Section data. The given number of bytes are read.
     * @throws IOException If the writer is closed or writing the section fails.
     * If the stream contained less than the specified length, an IOException
     * with message of "stream truncated" is thrown.
     * @throws IllegalArgumentException If type or length are invalid.
     */
    public void writeSection(int type, long length, InputStream in)
            throws IOException {
        if (dataOut == null) {
            throw new IOException("writer closed");
        }
        // Type 1 is reserved for the end marker written by close().
        if (type <= 0 || type == 1) {
            throw new IllegalArgumentException("invalid type");
        }
        if (length < 0) {
            throw new IllegalArgumentException("invalid length");
        }
        // Each section header is a 4-byte type followed by an 8-byte length, 12 bytes in all.
        dataOut.writeInt(type);
        dataOut.writeLong(length);
        if (length > 0) {
            if (buffer == null) {
                // The 64 KiB buffer is allocated on first use and reused across sections.
                this.buffer = new byte[65536];
            }
            while (length > 0) {
                // For example, a length of 100000 with full reads copies 65536 bytes and then
                // 34464.
                int len = (int) Math.min(length, buffer.length);
                // Short reads are allowed; the loop continues until length reaches zero.
                int n = in.read(buffer, 0, len);
                if (n == -1) {
                    // The header and any copied bytes are already written, so the output is left
                    // partial.
                    throw new IOException("stream truncated");
                }
                dataOut.write(buffer, 0, n);
                length -= n;
            }
        }
    }
    
    /**
     * Writes a single serialized object section to the aggregate.
     * @param type Section type. Must be positive and not the end marker (1).
     * @param obj Object. Not null.
     * @throws IOException If writing the section fails.
     * @throws IllegalArgumentException If type is invalid.
     */
    public void writeObjectSection(int type, Object obj)
            throws IOException {
        if (type <= 0 || type == 1) {
            throw new IllegalArgumentException("invalid type");
        }
        
        // serialize to memory
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // The object is serialized to memory because its length must be written before the data.
        ObjectOutputStream oo = new ObjectOutputStream(bao);
        oo.writeObject(obj);
        // Closing flushes the object stream into bao before its size is read.
        oo.close();
        
        // write to stream
        dataOut.writeInt(type);
        // The size includes the Java serialization stream header.
        dataOut.writeLong(bao.size());
        bao.writeTo(dataOut);
    }
}
