package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.util.Arrays;

/**
 * Item stream of zero bytes, for meta-only and zero-filled items.
 */
class AggregateInputStreamZero extends AggregateInputStream {
    /** Bytes left. */
    private long remaining;
    /** Open status. */
    private boolean open = true;

    /**
     * Create a new stream of the item's length in zero bytes.
     * @param item Item. Not null.
     */
    AggregateInputStreamZero(AggregateItem item) {
        super(item);
        this.remaining = item.getLength();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!open) {
            throw new IOException("stream closed");
        }
        // A zero-length request returns 0 before the end check, like the other item streams.
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // The min fits an int because len is an int. For example, remaining 10 with len 4096 fills
        // 10 bytes.
        int n = (int) Math.min(len, remaining);
        Arrays.fill(b, off, off + n, (byte) 0);
        remaining -= n;
        return n;
    }

    @Override
    public void close() {
        // Nothing to release. Later reads throw.
        open = false;
    }
}
