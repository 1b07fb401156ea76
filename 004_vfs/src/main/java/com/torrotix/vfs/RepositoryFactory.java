package com.torrotix.vfs;

import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.util.ReferenceListener;
import com.torrotix.vfs.util.UUIDReferenceCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This object is responsible for creating Repository references that track 
 * singleton (cached) repository objects on a per-repository ID basis.
 */
public class RepositoryFactory implements ReferenceListener {
    // |-- Fields --------------------------------------------------------------
    
    private final File baseDir;

    private final FileStore fileStore;

    private final IndexService indexService;

    private final HashReferenceTracker hashRefTracker;
    
    // tracks repository references
    private final UUIDReferenceCounter repoRefCounter
        = new UUIDReferenceCounter();
    
    // cached singleton repositories
    private final Map<UUID,SingletonRepository> repoMap
        = new ConcurrentHashMap<UUID,SingletonRepository>();
    
    // |-- Constructors --------------------------------------------------------
    
    public RepositoryFactory(File baseDir, FileStore fileStore, IndexService indexService,
            HashReferenceTracker hashRefTracker) {
        this.baseDir = baseDir;
        this.fileStore = fileStore;
        this.indexService = indexService;
        this.hashRefTracker = hashRefTracker;

        repoRefCounter.addReferenceListener(this);
    }
    
    // |-- Public Interface ----------------------------------------------------

    public Repository createRepository() throws Exception {
        Repository repo = null;
        UUID repoId = null;
        do {
            repoId = UUID.randomUUID();
        } while ((repoId == null) || (repoMap.containsKey(repoId)));

        synchronized (repoMap) {
            activateRepository(repoId);
            repo = getRepository(repoId);
        }
        return repo;
    }
    
    /**
     * @param repositoryId to get an instance for.
     * @throws IOException for all io errors
     * @return a reference to a singleton {@link Repository} representing the
     * repository with the given ID.
     */
    public Repository getRepository(UUID repositoryId) throws IOException {
        SingletonRepository repository = null;
        synchronized (repoMap) {
            repository = repoMap.get(repositoryId);
            if (repository == null) {
                repository = activateRepository(repositoryId);
            }
            
            repoRefCounter.increment(repositoryId);
        }
        
        return new ReferenceRepository(this, repository);
    }

    /**
     * @param repositoryId to delete.
     * @throws NoSuchAlgorithmException for hash computation
     * @throws IOException for all io errors
     * @throws FileNotFoundException if the repository can't be found to delete.
     */
    public void deleteRepository(UUID repositoryId) 
    throws FileNotFoundException, NoSuchAlgorithmException, IOException {
        Repository reference = getRepository(repositoryId);
        if (reference != null) {
            try {
                synchronized (repoMap) {
                    SingletonRepository repository = repoMap.get(repositoryId);
                    if (repository == null) {
                        throw new FileNotFoundException("Repository " + repositoryId + 
                                " not found.");
                    }
    
                    repository.delete();
                    
                    repoMap.remove(repositoryId);
                }
            }
            finally {
                reference.close();
            }
        }
    }

    public void addReferenceListener(ReferenceListener listener) {
        hashRefTracker.addReferenceListener(listener);
    }
    
    public void removeReferenceListener(ReferenceListener listener) {
        hashRefTracker.removeReferenceListener(listener);
    }
    
    public void referencesRemoved(Object object) {
        if (object instanceof UUID) {
            UUID repoId = (UUID)object;
            
            synchronized (repoMap) {
                if (repoRefCounter.get(repoId) <= 0) {
                    passivateRepository(repoId);
                }
            }
        }
    }
    
    void closeReference(ReferenceRepository referenceRepository) {
        UUID repositoryId = referenceRepository.getId();
        repoRefCounter.decrement(repositoryId);
    }
    
    // |-- Private Methods -----------------------------------------------------
    
    private SingletonRepository activateRepository(UUID repoId)
    throws IOException {
        File tipFile = new File(baseDir, repoId.toString() + ".tip");
        File lockFile = new File(baseDir, repoId.toString() + ".locks");
        
        SingletonRepository repo 
            = new SingletonRepository(
                    repoId, 
                    tipFile, 
                    lockFile, 
                    fileStore, 
                    indexService,
                    hashRefTracker);
        repo.init();
        repoMap.put(repoId, repo);
        
        return repo;
    }
    
    private void passivateRepository(UUID repoId) {
        repoMap.remove(repoId);
    }

    public void shutdown() {
        repoRefCounter.stop();
        hashRefTracker.stop();
    }
}
