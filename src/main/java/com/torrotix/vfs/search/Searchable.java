package com.torrotix.vfs.search;

import org.apache.lucene.document.Document;

/**
 * Implemented by objects that may be converted to Lucene search documents. 
 */
public interface Searchable {
    
    /**
     * Gets a document that provides searchability.
     */
    public Document getDocument();
}
