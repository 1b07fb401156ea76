package com.torrotix.codestation2.common.aggregate.streams;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Seekable input stream factory methods.
 */
public final class SeekableInputStreams {
    /** No instances. */
    private SeekableInputStreams() {
    }

    /**
     * Adapts a random access file as a seekable input stream.
     * Closing the stream closes the file.
     * @param file File. Not null.
     * @return Stream. Not null.
     */
    public static SeekableInputStream adapt(final RandomAccessFile file) {
        // Every call goes straight to the file, and the position is the file pointer. Reads
        // through this stream and direct use of the file share one position.
        return new SeekableInputStream() {
            @Override
            public int read() throws IOException {
                return file.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return file.read(b, off, len);
            }

            @Override
            public void seek(long position) throws IOException {
                file.seek(position);
            }

            @Override
            public long getPosition() throws IOException {
                return file.getFilePointer();
            }

            @Override
            public void close() throws IOException {
                file.close();
            }
        };
    }
}
