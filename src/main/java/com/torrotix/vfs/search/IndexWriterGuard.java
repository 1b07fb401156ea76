package com.torrotix.vfs.search;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

/**
 * "Guards" the index writer in order to prevent resource conflicts.
 */
final class IndexWriterGuard {
    
    
    private final Lock lock = new ReentrantLock();
    private final Directory indexDirectory;
    /**
     * Invariant: useCount is zero exactly when indexWriter is null. Each successful getIndexWriter
     * must be paired with one releaseWriter.
     */
    private int useCount;
    private IndexWriter indexWriter;
    
    
    public IndexWriterGuard(Directory indexDirectory) {
        this.indexDirectory = indexDirectory;
    }
    
    
    /**
     * Blocks until the index writer is in a usable state or an exception is encountered when 
     * attempting to create a new index writer.
     */
    public IndexWriter getIndexWriter()
    throws CorruptIndexException, LockObtainFailedException, IOException, InterruptedException {
        
        IndexWriter result;

        // Waiting can be interrupted. The writer is created while the lock is held, so concurrent
        // callers share a single writer.
        lock.lockInterruptibly();
        try {
            assert ((useCount == 0) && (indexWriter == null)) 
                || ((useCount > 0) && (indexWriter != null));
            
            // If newIndexWriter throws, useCount is unchanged and no writer is stored, so the
            // invariant still holds.
            if (indexWriter == null) {
                indexWriter = newIndexWriter();
            }
            
            useCount++;
            result = indexWriter;
        }
        finally {
            lock.unlock();
        }
        
        return result;
    }
    
    
    /**
     * Releases the current usage of the index writer.  This ensures that index changes are properly 
     * flushed.
     * 
     * @precondition The last operation on this object was a successful call to #getIndexWriter().
     */
    public void releaseWriter()
    throws CorruptIndexException, IOException {
        
        lock.lock();
        try {
            if ((useCount <= 0) || (indexWriter == null)) {
                throw new IllegalStateException();
            }
            
            useCount--;
            if (useCount == 0) {
                try {
                    // Only the last user closes the writer, which flushes pending changes.
                    // Clearing the field in finally keeps the invariant even when close throws.
                    indexWriter.close();
                }
                finally {
                    indexWriter = null;
                }
            }
        }
        finally {
            lock.unlock();
        }
    }


    private IndexWriter newIndexWriter() 
    throws CorruptIndexException, LockObtainFailedException, IOException { 
        
        final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
        return new IndexWriter(indexDirectory, analyzer, IndexWriter.MaxFieldLength.LIMITED);
    }
}
