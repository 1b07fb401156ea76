package com.torrotix.vfs.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Encodes and decodes the file contents sent one after another in a single
 * stream, as the <code>/files</code> resource sends them.
 * <p>Each file is one self-delimiting record: a marker byte, and for a file that
 * exists, its length as 8 bytes followed by its content. A missing file is sent as
 * its marker only and decodes to a {@link FileNotFoundException}. The streams
 * passed in are never closed.</p>
 */
public class FileTransferCodec {

    /** Marker of a record without content: the file was not found. */
    private static final int MISSING = 0;

    /** Marker of a record with content. */
    private static final int PRESENT = 1;

    /**
     * Each read is limited to 64 KiB. The record length does not depend on this size.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Write one file record.
     * @param out The stream to write the record to
     * @param in The content of the file, or null if the file is missing
     * @param size The number of bytes of content to copy from <code>in</code>
     * @throws IOException if writing fails or <code>in</code> ends before <code>size</code> bytes
     */
    public void encode(OutputStream out, InputStream in, long size)
            throws IOException {
        // The wrapper is never closed, because closing it would close the caller's stream.
        DataOutputStream dataOut = new DataOutputStream(out);
        if (in == null) {
            dataOut.writeByte(MISSING);
        }
        else {
            dataOut.writeByte(PRESENT);
            // The length is written as 8 big-endian bytes. If the content stream holds more than
            // size bytes, the rest is left unread.
            dataOut.writeLong(size);
            copy(in, dataOut, size, null);
        }
        // The flush passes the whole record on to the caller's stream before returning.
        dataOut.flush();
    }

    /**
     * Read one file record.
     * @param out The stream to write the content of the file to
     * @param in The stream to read the record from
     * @param digest A digest to update with the content, or null
     * @throws FileNotFoundException if the record marks a missing file
     * @throws IOException if reading fails or the record is incomplete
     */
    public void decode(OutputStream out, InputStream in, MessageDigest digest)
            throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        // read() returns -1 only at end of stream, which keeps it distinct from the MISSING marker
        // 0.
        int marker = dataIn.read();
        if (marker == -1) {
            throw new EOFException("End of stream before file record");
        }
        if (marker == MISSING) {
            throw new FileNotFoundException("File not found on server");
        }
        if (marker != PRESENT) {
            throw new IOException("Invalid file record marker: " + marker);
        }
        // A size of zero or less copies nothing.
        long size = dataIn.readLong();
        copy(dataIn, out, size, digest);
    }

    /**
     * Copy exactly <code>size</code> bytes.
     */
    private void copy(InputStream in, OutputStream out, long size, MessageDigest digest)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long remaining = size;
        while (remaining > 0) {
            // The cast cannot overflow because the limit is at most 65536. A read may return fewer
            // bytes than asked, so the loop continues.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read == -1) {
                // Failing here stops a truncated stream from passing as a complete, shorter file.
                throw new EOFException("End of stream with " + remaining + " of " + size
                        + " bytes left");
            }
            out.write(buffer, 0, read);
            if (digest != null) {
                digest.update(buffer, 0, read);
            }
            remaining -= read;
        }
    }
}
