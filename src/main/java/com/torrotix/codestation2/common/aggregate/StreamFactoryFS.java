/*
 * Opens data files by name from one fixed directory as seekable, read-only input streams backed by
 * a RandomAccessFile; the name is resolved relative to that directory, and opening a missing file
 * throws FileNotFoundException.
 */
package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class StreamFactoryFS
    implements StreamFactory {
    private final File dir;

    StreamFactoryFS(File dir) {
        this.dir = dir;
    }

    public SeekableInputStream openInput(String name)
            throws IOException {
        File file = new File(dir, name);
        return SeekableInputStreams.adapt(new RandomAccessFile(file, "r"));
    }
}
