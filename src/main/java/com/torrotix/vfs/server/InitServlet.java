/*
 * Builds the server's shared services once at servlet start-up and publishes them in the servlet
 * context. It wires a file store, a Lucene index kept inside the file store directory, a hash
 * reference tracker whose listener deletes files from that store, a repository factory over all
 * three, and a search service that shares the factory's index service. The three services are
 * stored as attributes keyed by their class names before the staging reaper starts, and any
 * failure is rethrown as a ServletException.
 */
package com.torrotix.vfs.server;

import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.search.SearchService;
import com.torrotix.vfs.server.rest.StagingResource;
import com.torrotix.vfs.store.CopyingStagingDirectoryFactory;
import com.torrotix.vfs.store.DirectoryBasedFileStorageAlgorithm;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.util.FileDeletionReferenceListener;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Initialization servlet for the VFS server.
 */
public class InitServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(InitServlet.class);

    @Override
    public void init(ServletConfig config) throws ServletException {
        log.info("Initializing Torrotix VFS server...");
        
        try {
            // These relative paths resolve against the JVM's working directory, so the data
            // location depends on where the server is launched.
            final File repoDir = new File("repostore");  
            final File fileStoreDir = new File("filestore");
            // The index lives inside the file store directory, in a subdirectory named .index.
            final File indexDirFile = new File(fileStoreDir, ".index");
            final File refCountDir = new File("refstore");
            
            final CopyingStagingDirectoryFactory stagingDirectoryFactory = 
                new CopyingStagingDirectoryFactory();
            
            final FileStore fileStore = new FileStore(
                new DirectoryBasedFileStorageAlgorithm(), fileStoreDir, stagingDirectoryFactory);
            
            final Directory indexDir = FSDirectory.open(indexDirFile);    
            // One IndexService goes to both the repository factory and the search service, so both
            // use a single IndexWriterGuard and therefore a single writer.
            final IndexService indexService = new IndexService(indexDir);
            
            final HashReferenceTracker hashRefTracker = new HashReferenceTracker(refCountDir);
            // The listener is built from the file store, so the store must exist before this line.
            hashRefTracker.addReferenceListener(new FileDeletionReferenceListener(fileStore));
            
            final RepositoryFactory repositoryFactory = 
                new RepositoryFactory(repoDir, fileStore, indexService, hashRefTracker);
            
            final SearchService searchService = new SearchService(repositoryFactory, indexService);
            
            final ServletContext context = config.getServletContext();
            // The attribute keys are fully qualified class names, so readers must look them up
            // with the same Class.getName() value.
            context.setAttribute(FileStore.class.getName(), fileStore);
            context.setAttribute(SearchService.class.getName(), searchService);
            context.setAttribute(RepositoryFactory.class.getName(), repositoryFactory);
            
            StagingResource.startReaper();
            
            log.info("Initialization complete.");
        }
        catch (Exception e) {
            throw new ServletException(
                "Error during VFS initialization: " + e.getMessage(), e);
        }
    }
}
