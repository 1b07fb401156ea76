package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.InputStream;

/**
 * One section of an aggregate stream: reads up to the section's length
 * from the stream under it. Closing skips the rest of the section, by
 * reading it so that the stream's hash still covers it, and leaves the
 * stream under it open.
 */
class SectionInputStream extends InputStream {
    //*************************************************************************
    // Fields
    //*************************************************************************

    /** Section type. */
    private final int type;
    /** Section length. */
    private final long length;
    /** Stream under this one. Null when closed. */
    private InputStream in;
    /** Bytes left in the section. */
    private long remaining;


    //*************************************************************************
    // Constructor
    //*************************************************************************

    /**
     * Create a new section stream.
     * @param type Section type.
     * @param in Stream positioned at the section data. Not null.
     * @param length Section length.
     */
    SectionInputStream(int type, InputStream in, long length) {
        this.type = type;
        this.in = in;
        this.length = length;
        this.remaining = length;
    }


    //*************************************************************************
    // Methods
    //*************************************************************************

    /**
     * @return Section type.
     */
    int getType() {
        return type;
    }

    /**
     * @return Section length.
     */
    long getLength() {
        return length;
    }

    /**
     * @return True until closed.
     */
    boolean isOpen() {
        return in != null;
    }

    @Override
    public int read() throws IOException {
        // Goes through read(byte[], int, int), so the closed check and the remaining count apply
        // the same way.
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        // The mask keeps bytes 128 to 255 from turning negative. For example, byte -1 returns 255,
        // not the end-of-stream -1.
        return n <= 0 ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (in == null) {
            throw new IOException("section closed");
        }
        // A zero-length read returns 0 even at the end of the section, as the InputStream contract
        // asks.
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // Capped at remaining so the read never runs into the next section. The result fits an int
        // because len is an int.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        // The stream under this one ending before the section length means the data is cut short.
        // That is an error, not the end of the section.
        if (n == -1) {
            throw new IOException("corrupt stream: section truncated");
        }
        remaining -= n;
        return n;
    }

    /**
     * Skips the rest of the section. The stream under it stays open.
     * @throws IOException If the rest cannot be read.
     */
    @Override
    public void close() throws IOException {
        if (in != null) {
            byte[] buffer = new byte[8192];
            // Each read either uses up bytes or throws on truncation, so this loop ends.
            while (remaining > 0) {
                read(buffer, 0, buffer.length);
            }
            in = null;
        }
    }
}
