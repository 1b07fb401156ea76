/*
 * Wraps one Lucene index directory: searches open a fresh IndexSearcher on it, while adds, deletes
 * and updates borrow the shared IndexWriter from an IndexWriterGuard and hand it back in a finally
 * block. The guard counts borrowers and closes the writer when the count returns to zero, so each
 * standalone change is flushed when it finishes. Because of this count, update can keep one writer
 * open across its delete and add.
 */
package com.torrotix.vfs.search;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;

public class IndexService {
    
    private final Directory indexDirectory;
    private final IndexWriterGuard guard;
    
    
    /**
     * Constructor. 
     */
    public IndexService(Directory indexDirectory) {
        this.indexDirectory = indexDirectory;
        this.guard = new IndexWriterGuard(indexDirectory);
    }
    
    
    /**
     * Opens a new searcher on each call, and the caller owns it and must close it.
     */
    public IndexSearcher getIndexSearcher()
    throws CorruptIndexException, IOException, InterruptedException {
        
        return new IndexSearcher(indexDirectory);
    }
    
    public void add(Document document)
    throws IOException, CorruptIndexException, InterruptedException {
        
        final IndexWriter writer = guard.getIndexWriter();
        try {
            writer.addDocument(document);
        }
        finally {
            guard.releaseWriter();
        }
    }

    
    public void remove(Document document)
    throws CorruptIndexException, LockObtainFailedException, IOException, InterruptedException {

        //construct a list of terms that uniquely identifies all the fields of the document
        final List<Fieldable> fields = document.getFields();
        // Builds one term per field from its name and string value, so the delete matches
        // documents equal to this one on every field.
        final Term[] terms = new Term[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            final Fieldable field = fields.get(i);
            terms[i] = new Term(field.name(), field.stringValue());
        }
        
        //delegate
        remove(terms);
    }
        
        
    public void remove(Term[] terms) 
    throws CorruptIndexException, LockObtainFailedException, IOException, InterruptedException {
        
        // delete only the documents that hold all of the terms
        final BooleanQuery query = new BooleanQuery();
        for (Term term : terms) {
            // With MUST on every clause the query acts as an AND, so a document that lacks any one
            // term is kept.
            query.add(new TermQuery(term), BooleanClause.Occur.MUST);
        }
        
        final IndexWriter writer = guard.getIndexWriter();
        try {
            writer.deleteDocuments(query);
        }
        finally  {
            guard.releaseWriter();
        }
    }
    
    
    public void update(Document newDocument, Document oldDocument)
    throws CorruptIndexException, LockObtainFailedException, IOException, InterruptedException {
        
        // hold the writer open so the remove and add share the same writer
        guard.getIndexWriter();
        try {
            remove(oldDocument);
            add(newDocument);
        }
        finally {
            guard.releaseWriter();
        }
    }

}
