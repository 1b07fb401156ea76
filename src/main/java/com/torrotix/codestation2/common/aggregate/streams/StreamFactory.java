package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;

/**
 * Opens the named data streams of an aggregate.
 */
public interface StreamFactory {
    /**
     * Opens a data stream for reading.
     * @param name Data file name. Not null.
     * @return Stream positioned at 0. Not null.
     * @throws IOException If the stream cannot be opened.
     */
    SeekableInputStream openInput(String name) throws IOException;
}
