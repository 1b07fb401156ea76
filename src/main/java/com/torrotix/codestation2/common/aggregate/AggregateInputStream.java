package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of one aggregate item's data.
 * The stream ends after {@link AggregateItem#getLength()} bytes.
 */
public abstract class AggregateInputStream extends InputStream {
    //*************************************************************************
    // Fields
    //*************************************************************************

    /** Item. */
    private final AggregateItem item;


    //*************************************************************************
    // Constructor
    //*************************************************************************

    /**
     * Create a new item stream.
     * @param item Item. Not null.
     */
    AggregateInputStream(AggregateItem item) {
        this.item = item;
    }


    //*************************************************************************
    // Methods
    //*************************************************************************

    /**
     * Gets the item whose data this stream reads.
     * @return Item. Not null.
     */
    public AggregateItem getItem() {
        return item;
    }

    @Override
    public int read() throws IOException {
        // Delegates to the subclass's array read, which does all bounds and end handling.
        byte[] b = new byte[1];
        int n;
        // read() must return a byte or -1, never 0, so a zero-length result is retried.
        while ((n = read(b, 0, 1)) == 0) {
            // nothing read yet
        }
        // Masking maps the byte to 0..255, so data byte 0xff is not mistaken for end of stream
        // (-1).
        return n == -1 ? -1 : (b[0] & 0xff);
    }
}
