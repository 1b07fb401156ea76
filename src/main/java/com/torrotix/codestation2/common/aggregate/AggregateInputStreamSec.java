package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;

/**
 * Item stream reading a data section of an aggregate stream.
 * Closing it skips the rest of the section.
 */
class AggregateInputStreamSec extends AggregateInputStream {
    /** Data section. */
    private final SectionInputStream in;

    /**
     * Create a new stream over a data section.
     * @param item Item. Not null.
     * @param in Data section. Not null.
     */
    AggregateInputStreamSec(AggregateItem item, SectionInputStream in) {
        super(item);
        this.in = in;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Bounds and end-of-section handling come from the section stream.
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Leaves the outer stream at the end of this section, so the next section can be read.
        in.close();
    }
}
