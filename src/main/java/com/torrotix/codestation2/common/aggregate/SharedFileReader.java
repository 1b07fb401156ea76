package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;

import java.io.IOException;

/**
 * A data file shared by several item streams.
 * Each user holds a reference ({@link #incref()}) and gives it back with
 * {@link #decref()}; the file is closed when the last reference is given
 * back. Reads name their position, so the users don't disturb each other.
 */
class SharedFileReader {
    //*************************************************************************
    // Fields
    //*************************************************************************

    /** File stream. Null when closed. */
    private SeekableInputStream in;
    /** Reference count. */
    private int refs;


    //*************************************************************************
    // Constructor
    //*************************************************************************

    /**
     * Create a new shared reader with no references.
     * @param in File stream. Not null.
     */
    SharedFileReader(SeekableInputStream in) {
        this.in = in;
    }


    //*************************************************************************
    // Methods
    //*************************************************************************

    /**
     * Adds a reference.
     * @throws IllegalStateException If the file is closed.
     */
    synchronized void incref() {
        // Once the last reference is given back the file is closed for good, so no new reference
        // can be taken.
        if (in == null) {
            throw new IllegalStateException("file closed");
        }
        ++refs;
    }

    /**
     * Gives back a reference. Closes the file when none is left.
     * @throws IOException If the close fails.
     */
    synchronized void decref() throws IOException {
        // Also closes at a count below zero. The field is cleared before close, so a failing close
        // still leaves the reader closed.
        if (--refs <= 0 && in != null) {
            SeekableInputStream in = this.in;
            this.in = null;
            in.close();
        }
    }

    /**
     * Reads bytes at a position.
     * @param position Position in the file.
     * @param b Buffer.
     * @param off Buffer offset.
     * @param len Maximum number of bytes.
     * @return Number of bytes read; -1 at end of file.
     * @throws IOException If the read fails or the file is closed.
     */
    synchronized int read(long position, byte[] b, int off, int len)
            throws IOException {
        if (in == null) {
            throw new IOException("file closed");
        }
        // Another user may have read from a different position, so seek when the position differs.
        // Seek and read happen under one lock, so no other read can move the position between
        // them.
        if (in.getPosition() != position) {
            in.seek(position);
        }
        return in.read(b, off, len);
    }
}
