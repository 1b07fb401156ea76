package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;

/**
 * Item stream reading the item's section of a shared data file.
 * Holds a reference on the file until closed.
 */
class AggregateInputStreamSH extends AggregateInputStream {
    /** Data file. Null when closed. */
    private SharedFileReader in;
    /** Position of the next byte in the data file. */
    private long position;
    /** Bytes left. */
    private long remaining;

    /**
     * Create a new stream over the item's section.
     * @param item Item. Not null.
     * @param in Data file. Not null. A reference is taken.
     */
    AggregateInputStreamSH(AggregateItem item, SharedFileReader in) {
        super(item);
        // The reference is taken here and released once in close.
        in.incref();
        this.in = in;
        this.position = item.getOffset();
        this.remaining = item.getLength();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (in == null) {
            throw new IOException("stream closed");
        }
        // A zero-length request returns 0 even at the end of the item, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // Capped to the bytes left, so a read never runs into the next item's section. The min
        // fits an int because len is an int.
        int n = in.read(position, b, off, (int) Math.min(len, remaining));
        // End of file before remaining reaches 0 means the data file is shorter than the table
        // says.
        if (n == -1) {
            throw new IOException("data file truncated: "
                    + getItem().getDataFileName());
        }
        position += n;
        remaining -= n;
        return n;
    }

    @Override
    public void close() throws IOException {
        // The field is cleared before decref, so a second close releases nothing.
        SharedFileReader in = this.in;
        this.in = null;
        if (in != null) {
            in.decref();
        }
    }
}
