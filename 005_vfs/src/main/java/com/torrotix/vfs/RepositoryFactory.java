package com.torrotix.vfs;

import com.torrotix.vfs.cluster.NoOpRepositoryLocking;
import com.torrotix.vfs.cluster.RepositoryLocking;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.util.ReferenceListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Creates new and finds existing repositories
 */
public class RepositoryFactory {
    /*----------------------------
     * Instance Variables
     *----------------------------*/
    /** base directory where repositories are stored */
    private final File baseDir;
    
    /** Keeps all the data */
    private final FileStore fileStore;
    
    /** The index service. */
    private final IndexService indexService;
    
    /** Tracks the number of times a hash is referenced by a change set */
    private final HashReferenceTracker hashRefTracker;

    /** Coordinates repository updates in a cluster */
    private final RepositoryLocking clusterLocking;

    /*----------------------------
     * Constructor
     *----------------------------*/
    public static RepositoryFactory createRepositoryFactory(
            File baseDir, FileStore fileStore, IndexService indexService,
            HashReferenceTracker hashRefTracker) {
        return new RepositoryFactory(baseDir, fileStore, indexService, hashRefTracker, new NoOpRepositoryLocking());
    }
    
    public static RepositoryFactory createRepositoryFactoryWithClustering(File baseDir,
            FileStore fileStore, IndexService indexService, HashReferenceTracker hashRefTracker,
            RepositoryLocking clusterLocking) {
        return new RepositoryFactory(baseDir, fileStore, indexService, hashRefTracker, clusterLocking);
    }
    
    /**
     * Constructor without cluster locking
     * 
     * @param baseDir base directory where repositories are stored
     */
    public RepositoryFactory(File baseDir, FileStore fileStore, IndexService indexService,
            HashReferenceTracker hashRefTracker) {
        this(baseDir, fileStore, indexService, hashRefTracker, new NoOpRepositoryLocking());
    }
    
    /**
     * Constructor
     * 
     * @param baseDir base directory where repositories are stored
     */
    private RepositoryFactory(File baseDir, FileStore fileStore, IndexService indexService,
            HashReferenceTracker hashRefTracker, RepositoryLocking clusterLocking) {
        this.baseDir = baseDir;
        this.fileStore = fileStore;
        this.indexService = indexService;
        this.hashRefTracker = hashRefTracker;
        this.clusterLocking = clusterLocking;
    }

    /**
     * Creates a new change set repository with a random id
     */
    public Repository createRepository()
    throws Exception {
        return getRepository(UUID.randomUUID());
    }
    
    /**
     * Finds a change set repository by repository id
     * 
     * @param repositoryId
     * @return
     * @throws IOException
     */
    public Repository getRepository(UUID repositoryId)
    throws IOException {
        File tipFile = new File(baseDir, repositoryId.toString() + ".tip");
        Repository repo = new Repository(repositoryId, tipFile, fileStore, indexService, hashRefTracker, clusterLocking);
        repo.init();
        return repo;
    }
    
    /**
     * Deletes a repository by removing all change sets.
     * @param repositoryId
     */
    public void deleteRepository(UUID repositoryId)
    throws FileNotFoundException, NoSuchAlgorithmException, IOException {
        // file reference cleanup happens when change sets are deleted
        Repository repository = getRepository(repositoryId);
        if (repository.getLatestChangeSet() != null) {
            repository.delete();
        }
    }
    
    /**
     * Adds a reference listener to the hash reference tracker.
     * @param listener
     */
    public void addReferenceListener(ReferenceListener listener) {
        hashRefTracker.addReferenceListener(listener);
    }
    
    /**
     * Removes the reference listener from the hash reference tracker
     * @param listener
     */
    public void removeReferenceListener(ReferenceListener listener) {
        hashRefTracker.removeReferenceListener(listener);
    }
    
    public void shutdown() {
        hashRefTracker.stop();
    }
}
