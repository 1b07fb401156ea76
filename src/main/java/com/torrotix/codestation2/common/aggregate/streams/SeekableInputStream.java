package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream with random access.
 */
public abstract class SeekableInputStream extends InputStream {
    /**
     * Moves the read position.
     * @param position New position, from the start of the stream.
     * @throws IOException If the seek fails.
     */
    public abstract void seek(long position) throws IOException;

    /**
     * Gets the read position.
     * @return Position from the start of the stream.
     * @throws IOException If the position cannot be read.
     */
    public abstract long getPosition() throws IOException;
}
