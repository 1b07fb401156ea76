package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Aggregate reader.
 * Not thread-safe.
 */
public class AggregateReader implements Closeable {
    //*************************************************************************
    // Fields
    //*************************************************************************
    
    /** Table. */
    private ItemTable table;
    /** Current file name. */
    private String fileName;
    /** Input stream. Only valid when open. */
    private SharedFileReader in;
    /** Table iterator. */
    private Iterator<AggregateItem> iterator;
    /** Stream factory. */
    private StreamFactory factory;
    
    
    //*************************************************************************
    // Constructor
    //*************************************************************************

    /**
     * Create a new aggregate reader.
     * @param dir Root directory. Not null.
     * @param table Item table. Not null.
     * @param factory Stream factory. If null, provides default.
     */
    AggregateReader(File dir, ItemTable table, StreamFactory factory) {
        // A null factory falls back to a file-system factory rooted at dir, so callers only pass a
        // factory to read from some other source.
        if (factory == null) {
            factory = new StreamFactoryFS(dir);
        }
        this.table = table;
        this.factory = factory;
        // The iterator is created here so that read() works without first calling rewind().
        this.iterator = table.iterator();
    }

    
    //*************************************************************************
    // Accessors
    //*************************************************************************

    /**
     * Gets the aggregate table.
     * @return Table.
     * @throws IllegalStateException If the reader is closed.
     */
    public ItemTable getTable() {
        // A null table is the closed marker; close() sets it, and every public entry point checks
        // it.
        if (table == null) {
            throw new IllegalStateException("reader closed");
        }
        return table;
    }
    
    
    //*************************************************************************
    // Methods
    //*************************************************************************
    
    /**
     * Gets metadata only status.
     * If true, then only metadata in this reader.
     * @return State.
     * @throws IllegalStateException If the reader is closed.
     */
    public boolean isMetaOnly() {
        if (table == null) {
            throw new IllegalStateException("reader closed");
        }
        return table.isMetaOnly();
    }
    
    /**
     * Reads an item from the aggregate with the specified path.
     * The path is a forward-slash path.
     * @param path Path.
     * @return Stream. Null if the item is not found.
     * @throws IllegalArgumentException If the path is invalid.
     * @throws IOException If it fails to open the item stream.
     */
    public AggregateInputStream read(String path) throws IOException {
        if (table == null) {
            throw new IOException("reader closed");
        }
        // The path is sanitized before validation, so the error message shows the sanitized form.
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        
        // get item
        AggregateItem item = table.get(path);
        // A path that is absent from the table is not an error and yields null.
        if (item == null) {
            return null;
        }

        // open
        return read(item);
    }
    
    /**
     * Read a specific file item.
     * @param item Table item. Not null.
     * @return Stream. Not null.
     * @throws IOException If it fails.
     */
    public AggregateInputStream read(AggregateItem item) throws IOException {
        // The item must be the very instance this table holds for its path; this is checked only
        // when assertions are enabled.
        assert item == table.get(item.getPath());

        // meta-only or empty file
        if (item.isMetaOnly()
                || ".torrotix-zero".equals(item.getDataFileName())) {
            // Meta-only and ".torrotix-zero" items never open a data file.
            return new AggregateInputStreamZero(item);
        }
        
        // open file
        SharedFileReader in = new SharedFileReader(
            factory.openInput(item.getDataFileName()));
        
        // open section with auto-close
        return new AggregateInputStreamSH(item, in);
    }
    
    /**
     * Reads the next aggregate section.
     * Only one aggregate stream is supported for a single reader.
     * Attempting to read from this stream after a subsequent stream is read
     * is an error.
     * @return Input stream. Null at end of aggregate.
     * @throws IOException If the read fails.
     */
    public AggregateInputStream read() throws IOException {
        if (table == null) {
            throw new IOException("reader closed");
        }
        
        // iterate forward
        if (iterator.hasNext()) {
            AggregateItem item = iterator.next();
            // Sequential reads go through open(), which reuses the data file while consecutive
            // items share it.
            return open(item);
        }
        
        // End of the aggregate returns null again on every later call until rewind().
        return null;
    }
    
    /**
     * Closes the reader.
     * Sets the reader state to null.
     * @throws IOException If the close fails.
     */
    public void close() throws IOException {
        // The fields are cleared before decref, so the reader counts as closed even if decref
        // throws.
        SharedFileReader in = this.in;
        this.in = null;
        this.fileName = null;
        this.table = null;
        this.iterator = null;
        if (in != null) {
            in.decref();
        }
    }
    
    /**
     * Rewinds reader to beginning of aggregate and enables read().
     */
    public void rewind() throws IOException {
        if (table == null) {
            throw new IOException("reader closed");
        }
        // Only the iterator restarts; any cached data file stays open and is reused if the first
        // item lives in it.
        iterator = table.iterator();
    }
    
    
    //*************************************************************************
    // Private Methods
    //*************************************************************************
    
    /**
     * Open an aggregate stream.
     * Only ever one input open.
     */
    private AggregateInputStream open(AggregateItem item) throws IOException {
        // meta-only or empty file
        if (item.isMetaOnly()
                || ".torrotix-zero".equals(item.getDataFileName())) {
            // Zero items leave the cached file and fileName untouched.
            return new AggregateInputStreamZero(item);
        }
        // need to switch files?
        if (this.fileName == null
                || !this.fileName.equals(item.getDataFileName())) {
            // The old reference is dropped before opening the next file, so a failing openInput
            // leaves no file and a null fileName, and the next call retries.
            SharedFileReader in = this.in;
            this.fileName = null;
            this.in = null;
            if (in != null) {
                in.decref();
            }

            in = new SharedFileReader(
                factory.openInput(item.getDataFileName()));
            // This is the reader's own reference, separate from the section stream's; it is
            // released on a file switch or in close().
            in.incref();
            this.in = in;
            // fileName is set only after the open succeeded.
            this.fileName = item.getDataFileName();
        }

        // open section with auto-close
        return new AggregateInputStreamSH(item, in);
    }
}
