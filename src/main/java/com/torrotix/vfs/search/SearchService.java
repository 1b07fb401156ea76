/*
 * Answers hash, name and type-plus-name lookups against the shared Lucene index and turns each hit
 * back into a PathEntry. Each public method only builds a query, and executeSearch runs it on a
 * fresh searcher. For every hit, executeSearch reads the repoId, changeSet and path fields, opens
 * that repository through the factory, finds the change set by its SHA-256 hash and takes the
 * entry at the path. Repositories and the searcher are closed in finally blocks, so a failure on
 * one hit ends the whole search without leaving either open.
 */
package com.torrotix.vfs.search;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.Check;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.StorageConstants;
import com.torrotix.vfs.common.Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * The search service object allows queries to be performed against repository index.
 */
public class SearchService {
    
    
    private static final Logger log = Logger.getLogger(SearchService.class);
    
    
    private final RepositoryFactory repositoryFactory;
    private final IndexService indexService;
    
    
    /**
     * Constructor. 
     */
    public SearchService(RepositoryFactory repositoryFactory, IndexService indexService) {
        
        Check.nonNull(repositoryFactory, "repositoryFactory");
        Check.nonNull(indexService, "indexService");
        
        this.repositoryFactory = repositoryFactory;
        this.indexService = indexService;
    }
    
    
    
    /**
     * Searches the index by hash.
     */
    public List<PathEntry> searchByHash(Hash hash, int resultCount) 
    throws CorruptIndexException, IOException, InterruptedException {
        
        // A TermQuery is not analyzed, so the hash value must equal the indexed term exactly.
        final Term term = new Term("hash", hash.getValue());  
        final Query query = new TermQuery(term); 
        
        return executeSearch(query, resultCount);
    }

    
    /**
     * Searches the index based on name.
     */
    public List<PathEntry> searchByName(String name, int resultCount)
    throws CorruptIndexException, IOException, InterruptedException {
        
        // Uses the same exact-term match as the hash search, so a name that differs from the
        // indexed term in any character finds nothing.
        final Term term = new Term("name", name);
        final Query query = new TermQuery(term);
        
        return executeSearch(query, resultCount);
    }
    
    
    /**
     * Searches the index based on type/name combination.
     */
    public List<PathEntry> searchByTypeAndName(FileType type, String name, int resultCount) 
    throws CorruptIndexException, IOException, InterruptedException {

        final Term nameTerm = new Term("name", name);    
        final Term typeTerm = new Term("type", type.name());  
        
        // Both clauses are MUST, so a hit needs the given name and the type's name() value
        // together.
        final BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(nameTerm), BooleanClause.Occur.MUST);
        query.add(new TermQuery(typeTerm), BooleanClause.Occur.MUST);
        
        return executeSearch(query, resultCount);
    }
    
    
    /**
     * Executes the given query and converts matches to PathEntry objects.
     */
    private List<PathEntry> executeSearch(Query query, int resultCount) 
    throws CorruptIndexException, IOException, InterruptedException {
        
        final IndexSearcher searcher = indexService.getIndexSearcher();
        try {
            // The level check keeps the message string from being built when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Executing query \"" + query + "\" for " + resultCount + " results");
            }
            
            // The timing covers only the search call, not the loading of documents and entries
            // below.
            final long queryStart = System.currentTimeMillis();
            // Asks for at most resultCount hits ranked by score, and the result list keeps that
            // order.
            final TopDocs top = searcher.search(query, resultCount);
            
            final long queryDuration = System.currentTimeMillis() - queryStart;
            if (log.isDebugEnabled()) {
                log.debug("Query completed in " + queryDuration + "ms");
            }
            
            final List<PathEntry> result = new ArrayList<PathEntry>();
            for (ScoreDoc doc : top.scoreDocs) {
                final Document document = searcher.doc(doc.doc);
                
                // A missing or malformed repoId makes UUID.fromString throw, which aborts the
                // whole search.
                final UUID repositoryId = UUID.fromString(document.get("repoId"));
                
                final String csHashValue = document.get("changeSet");
                // The stored change-set value is read as a SHA-256 hash in the storage's default
                // encoding.
                final Hash csHash = new Hash("SHA-256", csHashValue, StorageConstants.DEFAULT_ENCODING);
                
                Repository repository = null;
                // A repository is opened for each hit, even when several hits share one, and it is
                // closed before the next hit is handled.
                try {
                    repository = repositoryFactory.getRepository(repositoryId);
                    final ChangeSet changeSet = repository.getChangeSetByHash(csHash);
                    
                    final String path = document.get("path");
                    final PathEntry entry = changeSet.getEntry(path);
                    result.add(entry);
                }
                finally {
                    if (repository != null) {
                        repository.close();
                    }
                }
            }
            
            return result;
        }
        finally {
            searcher.close();
        }
    }
}
